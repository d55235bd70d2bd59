/*
 * Summary of one anime for listings; optional fields default to empty strings.
 */
package com.brimetix.model

data class AnimeItem(
    val id: String,
    val title: String,
    val posterUrl: String,
    val url: String,
    val latestEpisode: String = "",
    val genres: String = "",
    val rating: String = ""
)
