/*
 * Room row for one favorited anime, keyed by animeId; addedAt sets its listing order.
 */
package com.brimetix.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey val animeId: String,
    val title: String,
    val posterUrl: String,
    val animeUrl: String,
    val addedAt: Long = System.currentTimeMillis()
)
