/*
 * Holds one episode of a show, with empty-string defaults for the optional video and thumbnail
 * links.
 */
package com.brimetix.model

data class EpisodeItem(
    val id: String,
    val episodeNo: String,
    val title: String,
    val animeId: String,
    val videoUrl: String = "",
    val thumbnailUrl: String = ""
)
