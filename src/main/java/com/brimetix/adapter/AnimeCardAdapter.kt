/*
 * Binds AnimeItem posters into reusable card views through a ListAdapter. Submitted lists are
 * diffed by DIFF, and each bound card shows the title, an optional latest-episode label and a
 * poster loaded with Glide. A click passes that card's item to the onClick given at construction.
 * Because diffing happens inside ListAdapter, callers submit new lists rather than changing the
 * current one.
 */
package com.brimetix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.R
import com.brimetix.model.AnimeItem
import com.bumptech.glide.Glide

/**
 * Poster cards for the home rows, the search grid and the favorites grid. A click (or D-pad
 * select on the focused card) hands the item to onClick.
 */
class AnimeCardAdapter(
    private val onClick: (AnimeItem) -> Unit
) : ListAdapter<AnimeItem, AnimeCardAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvEpisode: TextView = view.findViewById(R.id.tvEpisode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_anime_card, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.tvTitle.text = item.title
        holder.tvEpisode.text = item.latestEpisode
        // An empty latestEpisode collapses the label with GONE. Visibility is set on every bind
        // because a recycled holder keeps whatever visibility its last item left.
        holder.tvEpisode.visibility = if (item.latestEpisode.isNotEmpty()) View.VISIBLE else View.GONE
        Glide.with(holder.ivPoster).load(item.posterUrl).centerCrop().into(holder.ivPoster)
        // The listener is replaced on each bind and captures the item bound at this moment, so a
        // recycled card never reports its previous item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<AnimeItem>() {
            // Identity is the id alone, so an item whose title or poster changes is updated in
            // place rather than removed and reinserted. Content changes are detected by
            // AnimeItem's equals.
            override fun areItemsTheSame(old: AnimeItem, new: AnimeItem) = old.id == new.id
            override fun areContentsTheSame(old: AnimeItem, new: AnimeItem) = old == new
        }
    }
}
