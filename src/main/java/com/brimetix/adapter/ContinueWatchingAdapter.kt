/*
 * Lists saved WatchProgress rows with a percent-watched bar. Each row's click either resumes
 * playback or deletes the row, depending on isEditMode. The mode is a plain field that is read
 * both when a row is bound and when it is clicked. Setting the mode redraws every row so the
 * delete mark appears or hides at once. Rows are diffed by watchUrl, so one episode's progress is
 * always one row.
 */
package com.brimetix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.PlayerActivity
import com.brimetix.R
import com.brimetix.data.WatchProgress

/**
 * The home's continue-watching row. A click resumes the episode in the player, or in edit mode
 * hands the row to onDelete.
 */
class ContinueWatchingAdapter(
    private val context: Context,
    private val onDelete: (WatchProgress) -> Unit
) : ListAdapter<WatchProgress, ContinueWatchingAdapter.ViewHolder>(DIFF) {

    /** Every item is redrawn so that the delete mark follows the mode. */
    var isEditMode = false
        set(value) {
            field = value
            // The submitted list does not change when the mode flips, so nothing else would
            // trigger a rebind. This redraws every row to show or hide tvDelete.
            notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvEpisode: TextView = view.findViewById(R.id.tvEpisode)
        val progressWatched: ProgressBar = view.findViewById(R.id.progressWatched)
        val tvDelete: TextView = view.findViewById(R.id.tvDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_continue_watching, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = getItem(position)
        holder.tvTitle.text = row.animeTitle
        holder.tvEpisode.text = row.episodeLabel
        // positionMs * 100 is computed before dividing so the result isn't truncated to zero. For
        // example, 30_000 * 100 / 100_000 gives 30. A zero or negative duration yields 0 instead
        // of a division by zero.
        holder.progressWatched.progress =
            if (row.durationMs > 0) (row.positionMs * 100 / row.durationMs).toInt() else 0
        holder.tvDelete.visibility = if (isEditMode) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The mode is read at click time, so a row bound before the switch still follows the
            // current mode. In edit mode the row goes to onDelete; otherwise the player starts
            // with the row's URL, label and anime.
            if (isEditMode) onDelete(row)
            else PlayerActivity.start(context, row.watchUrl, row.episodeLabel, row.animeId, row.animeTitle)
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<WatchProgress>() {
            // Rows are keyed by watchUrl, so progress saved again for the same episode updates its
            // row instead of adding another.
            override fun areItemsTheSame(old: WatchProgress, new: WatchProgress) = old.watchUrl == new.watchUrl
            override fun areContentsTheSame(old: WatchProgress, new: WatchProgress) = old == new
        }
    }
}
