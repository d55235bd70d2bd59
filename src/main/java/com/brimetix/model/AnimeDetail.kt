/*
 * Full data for one anime with its episode list; year and rating stay plain strings.
 */
package com.brimetix.model

data class AnimeDetail(
    val id: String,
    val title: String,
    val posterUrl: String,
    val url: String,
    val synopsis: String,
    val genres: String,
    val studio: String,
    val year: String,
    val rating: String,
    val episodes: List<EpisodeItem>
)
