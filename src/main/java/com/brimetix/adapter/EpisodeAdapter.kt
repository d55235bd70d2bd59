/*
 * Shows a fixed list of episodes as single TextView rows. On click, it passes the episode together
 * with its neighbours in list order. The list is given once at construction and never replaced, so
 * the positions captured for the neighbours stay valid.
 */
package com.brimetix.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.R
import com.brimetix.model.EpisodeItem

/**
 * The detail's episode list. A click hands over the episode with the ones before and after it,
 * null at either end.
 */
class EpisodeAdapter(
    private val episodes: List<EpisodeItem>,
    private val onClick: (EpisodeItem, EpisodeItem?, EpisodeItem?) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    class ViewHolder(val tvTitle: TextView) : RecyclerView.ViewHolder(tvTitle)

    /**
     * The root of item_episode must itself be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false) as TextView
    )

    override fun getItemCount() = episodes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val episode = episodes[position]
        holder.tvTitle.text = episode.title
        holder.tvTitle.setOnClickListener {
            // getOrNull turns positions -1 and size into null. With three episodes, clicking
            // position 0 gives (ep0, null, ep1), and clicking position 2 gives (ep2, ep1, null).
            onClick(episode, episodes.getOrNull(position - 1), episodes.getOrNull(position + 1))
        }
    }
}
