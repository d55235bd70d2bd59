/*
 * Fetches JSON from a remote anime API over one shared OkHttp client and turns the responses into
 * AnimeItem, AnimeDetail and EpisodeItem models. The list calls (home, featured, popular,
 * completed, search) each run fetchJson and then parseAnimeArray. fetchDetail makes two requests,
 * one for the show and one for its episodes. A failed request or a missing top-level field gives
 * an empty list or null, and a malformed array entry is dropped while the rest are kept. Text goes
 * through cleanApiText, and image paths go through imageUrl to become absolute links.
 */
package com.brimetix.network

import com.brimetix.model.AnimeDetail
import com.brimetix.model.AnimeItem
import com.brimetix.model.EpisodeItem
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object AnimoaParser {

    /**
     * API_BASE is the prefix of every endpoint below, and IMAGE_BASE is public and is prefixed to
     * relative image paths by imageUrl.
     */
    private const val API_BASE = "https://api.animoa.net"
    const val IMAGE_BASE = "https://image.animoa.net"

    /**
     * Every call shares this client, and its interceptor sets the same browser-style headers on
     * every request; header() replaces any value already set under those names.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 12; Nexus Player) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept", "application/json")
                .header("Origin", "https://animoa.net")
                .header("Referer", "https://animoa.net/")
                .build()
            chain.proceed(req)
        }
        .build()

    // HTTP GET -> JSONObject
    private fun fetchJson(url: String): JSONObject? {
        // Returns null on a non-2xx status, a missing body, text that is not a JSON object, or any
        // exception such as a timeout; use() closes the response on every path.
        return try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                JSONObject(body)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Trims the text and maps the literal text "null" in any case to empty, so "  NULL " gives ""
     * and " abc " gives "abc".
     */
    private fun cleanApiText(value: String): String {
        val clean = value.trim()
        return if (clean.equals("null", true)) "" else clean
    }

    /**
     * A blank or "null" path gives "", anything starting with "http" is returned unchanged, and
     * any other path is appended directly with no separator, so "/p/1.jpg" becomes IMAGE_BASE +
     * "/p/1.jpg".
     */
    fun imageUrl(path: String): String {
        val clean = cleanApiText(path)
        if (clean.isEmpty()) return ""
        if (clean.startsWith("http")) return clean
        return "$IMAGE_BASE$clean"
    }

    // 메인 페이지
    fun fetchHome(): List<AnimeItem> {
        // The home response nests its lists under data, and this reads the latest array.
        val json = fetchJson("$API_BASE/api/home") ?: return emptyList()
        val data = json.optJSONObject("data") ?: return emptyList()
        val arr  = data.optJSONArray("latest") ?: return emptyList()
        return parseAnimeArray(arr)
    }

    // 추천 애니
    fun fetchFeatured(): List<AnimeItem> {
        // Reads the featured array of the same home endpoint through its own separate request.
        val json = fetchJson("$API_BASE/api/home") ?: return emptyList()
        val data = json.optJSONObject("data") ?: return emptyList()
        val arr  = data.optJSONArray("featured") ?: return emptyList()
        return parseAnimeArray(arr)
    }

    // 인기 애니
    fun fetchPopular(): List<AnimeItem> {
        // Unlike home, this endpoint has the array directly under data.
        val json = fetchJson("$API_BASE/api/animes/popular") ?: return emptyList()
        val arr  = json.optJSONArray("data") ?: return emptyList()
        return parseAnimeArray(arr)
    }

    // 완결 애니
    fun fetchCompleted(): List<AnimeItem> {
        val json = fetchJson("$API_BASE/api/animes/completed") ?: return emptyList()
        val arr  = json.optJSONArray("data") ?: return emptyList()
        return parseAnimeArray(arr)
    }

    // 검색
    fun search(query: String): List<AnimeItem> {
        // URLEncoder uses form encoding, so "one piece" is sent as "one+piece".
        val url  = "$API_BASE/api/animes/search?keyword=${encode(query)}"
        val json = fetchJson(url) ?: return emptyList()
        val arr  = json.optJSONArray("data") ?: return emptyList()
        return parseAnimeArray(arr)
    }

    // 상세 + 에피소드 목록
    fun fetchDetail(animeId: String): AnimeDetail? {
        // 1) 상세 정보
        val detailJson = fetchJson("$API_BASE/api/animes/$animeId") ?: return null
        // A missing data object fails the whole detail, but a missing details object only leaves
        // synopsis and the fallback genre empty.
        val data       = detailJson.optJSONObject("data") ?: return null

        val details    = data.optJSONObject("details")
        val title      = cleanApiText(data.optString("title", ""))
        val thumbUrl   = cleanApiText(data.optString("thumbnail_url", ""))
        val synopsis   = cleanApiText(details?.optString("synopsis", "") ?: "")
        var genre      = cleanApiText(data.optString("genre", ""))
        // Falls back to details.genre only when the top-level genre is empty after cleaning.
        if (genre.isEmpty()) genre = cleanApiText(details?.optString("genre", "") ?: "")
        // A missing or non-positive year becomes "" instead of "0".
        val year       = data.optInt("year", 0).let { if (it > 0) it.toString() else "" }

        // 2) 에피소드 목록
        val epJson = fetchJson("$API_BASE/api/animes/$animeId/episodes")
        // A failed episode request does not fail the detail; it only leaves the episode list
        // empty.
        val epArr  = epJson?.optJSONArray("data")
        val episodes = mutableListOf<EpisodeItem>()

        if (epArr != null) {
            for (i in 0 until epArr.length()) {
                try {
                    val ep        = epArr.getJSONObject(i)
                    val epId      = ep.optInt("id", 0).toString()
                    val epNo      = ep.optInt("episode_number", 0)
                    val epTitle   = cleanApiText(ep.optString("title", ""))
                    val epVideoUrl = cleanApiText(ep.optString("video_url", ""))
                    val epThumb   = cleanApiText(ep.optString("thumbnail_url", ""))

                    // When episode_number is positive, the watch page link wins and video_url is
                    // ignored; for anime 12, episode 3 this gives ".../anime/12/watch/3".
                    // video_url is used only when the number is 0 or below.
                    val watchUrl  = if (epNo > 0) "https://animoa.net/anime/$animeId/watch/$epNo" else ""
                    val finalVideo = watchUrl.ifEmpty { epVideoUrl }

                    // Episodes with neither a watch link nor a video_url are left out.
                    if (finalVideo.isNotEmpty()) {
                        // Episode 3 titled "Start" becomes "3화 Start", and an empty title gives
                        // just "3화".
                        val numberedTitle = if (epTitle.isNotEmpty()) "${epNo}화 $epTitle" else "${epNo}화"
                        episodes.add(
                            EpisodeItem(
                                id           = epId,
                                episodeNo    = epNo.toString(),
                                title        = numberedTitle,
                                animeId      = animeId,
                                videoUrl     = finalVideo,
                                thumbnailUrl = imageUrl(epThumb)
                            )
                        )
                    }
                } catch (e: Exception) { }
            }
        }

        // 에피소드 번호 순 정렬
        episodes.sortBy { it.episodeNo.toIntOrNull() ?: 0 }

        // Episodes are sorted by number before this point. The arguments are positional, so their
        // order must match the AnimeDetail constructor; two fields get empty strings.
        return AnimeDetail(
            animeId,
            title,
            imageUrl(thumbUrl),
            "https://animoa.net/anime/$animeId",
            synopsis,
            genre,
            "",
            year,
            "",
            episodes
        )
    }

    // API 응답 배열 -> List<AnimeItem>
    private fun parseAnimeArray(arr: JSONArray): List<AnimeItem> {
        val list = mutableListOf<AnimeItem>()
        for (i in 0 until arr.length()) {
            try {
                val obj     = arr.getJSONObject(i)
                // Entries with a missing or non-positive id are skipped, as are entries whose
                // title is blank after cleaning.
                val id      = obj.optInt("id", 0).let { if (it > 0) it.toString() else null } ?: continue
                val title   = cleanApiText(obj.optString("title", ""))
                val thumb   = cleanApiText(obj.optString("thumbnail_url", ""))
                // current_episode 12 gives "12화", and 0 or missing gives "".
                val epCount = obj.optInt("current_episode", 0)
                val epStr   = if (epCount > 0) "${epCount}화" else ""

                if (title.isBlank()) continue

                list.add(
                    AnimeItem(
                        id          = id,
                        title       = title,
                        posterUrl   = imageUrl(thumb),
                        url         = "https://animoa.net/anime/$id",
                        latestEpisode = epStr
                    )
                )
            } catch (e: Exception) { }
        }
        // Kept entries stay in the same order as the API array.
        return list
    }

    /**
     * Encodes with UTF-8, so non-ASCII keywords become percent-escaped bytes.
     */
    private fun encode(s: String): String {
        return URLEncoder.encode(s, "UTF-8")
    }
}
