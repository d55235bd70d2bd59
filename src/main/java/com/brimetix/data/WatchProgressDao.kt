/*
 * Room DAO for playback positions. getRecentlyWatched streams all rows newest-first, and upsert
 * stores a position. The lookups fetch a row by episode URL, or the most recent row for an anime
 * so playback can resume there.
 */
package com.brimetix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchProgressDao {
    @Query("SELECT * FROM watch_progress ORDER BY updatedAt DESC")
    fun getRecentlyWatched(): Flow<List<WatchProgress>>

    /**
     * REPLACE on watchUrl turns a second save for the same episode into an update of its position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: WatchProgress)

    @Query("SELECT * FROM watch_progress WHERE watchUrl = :url")
    suspend fun getByUrl(url: String): WatchProgress?

    @Query("SELECT * FROM watch_progress WHERE animeId = :animeId ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getLatestForAnime(animeId: String): WatchProgress?

    @Query("DELETE FROM watch_progress WHERE watchUrl = :url")
    suspend fun delete(url: String)

    /**
     * Prunes the history to the given URLs and deletes every other row.
     */
    @Query("DELETE FROM watch_progress WHERE watchUrl NOT IN (:keepUrls)")
    suspend fun deleteExcept(keepUrls: List<String>)
}
