/*
 * Room DAO over the favorites table. getAll emits a newest-first list again whenever the table
 * changes, while the suspend calls add, remove, check or fetch one entry by animeId.
 */
package com.brimetix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun getAll(): Flow<List<Favorite>>

    /**
     * REPLACE makes re-adding an existing animeId overwrite it, including addedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favorite: Favorite)

    @Query("DELETE FROM favorites WHERE animeId = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE animeId = :id)")
    suspend fun exists(id: String): Boolean

    @Query("SELECT * FROM favorites WHERE animeId = :id")
    suspend fun getById(id: String): Favorite?
}
