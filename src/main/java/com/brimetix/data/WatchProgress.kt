/*
 * Room row holding the playback position for one episode, keyed by its watch URL, so each episode
 * keeps one latest entry.
 */
package com.brimetix.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_progress")
data class WatchProgress(
    @PrimaryKey val watchUrl: String,
    val animeId: String,
    val animeTitle: String = "",
    val episodeLabel: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
