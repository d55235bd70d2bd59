/*
 * Plays one episode at a time on a remote-driven screen. It first turns a watch-page URL into a
 * stream and an optional WebVTT subtitle, using the episode JSON API or by scraping the page. The
 * stream plays in ExoPlayer, and a page that is not a watch route plays in a WebView. onCreate
 * reads the intent extras and starts openJob, which resolves the previous and next episodes before
 * calling openWithBestPlayer; navigateTo cancels that job and repeats the same sequence for a new
 * episode. Network resolution runs on Dispatchers.IO, while view and player work stays on the main
 * thread. Progress rows are keyed by watchKey, saved every five seconds, on pause, on navigation
 * and at the end, and read back when a player starts.
 */
package com.brimetix

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.brimetix.data.AppDatabase
import com.brimetix.data.WatchProgress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {
    private val tag = "BrimeTix/Player"

    /**
     * A shared client for page, JSON and media requests; the interceptor stamps the same
     * User-Agent header on every request it sends, and redirects are followed before a response
     * counts as successful.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) BrimeTix")
                    .build(),
            )
        }
        .build()

    private lateinit var db: AppDatabase
    private lateinit var playerView: PlayerView
    private lateinit var webView: WebView
    private lateinit var tvTitle: TextView
    private lateinit var tvNextEpisode: LinearLayout
    private lateinit var tvNextLabel: TextView
    private lateinit var btnPrev: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnNext: ImageButton
    private lateinit var btnSpeed: Button
    private lateinit var overlay: View
    private lateinit var progressBar: ProgressBar

    /**
     * Null before the first stream starts, while the WebView is showing, and after release; every
     * player call site goes through ?. or a null check because of this.
     */
    private var player: ExoPlayer? = null
    /**
     * Key under which progress rows are read and written; openWithBestPlayer replaces it with the
     * resolved watch-page URL, so rows stay keyed by page rather than by stream URL.
     */
    private var watchKey = ""
    private var videoUrl = ""
    private var epTitle = ""
    private var animeId = ""
    private var animeTitle = ""
    private var prevUrl: String? = null
    private var prevTitle: String? = null
    private var nextUrl: String? = null
    private var nextTitle: String? = null
    /**
     * Captured in onPause so onResume restarts playback only if it was running when the activity
     * lost focus.
     */
    private var wasPlayingBeforePause = false
    /**
     * Set while onPlayerError is re-resolving the stream, so a burst of errors starts only one
     * recovery.
     */
    private var isRecoveringFromError = false
    /**
     * Debug delays in milliseconds taken from the intent; 0 disables each one.
     */
    private var debugAutoNextMs = 0L
    private var debugSeekNearEndMs = 0L
    /**
     * Index into speeds; it persists across players and wraps around on each speed button press.
     */
    private var speedIndex = 0
    /** The open in progress; a newer one cancels it, so a stale episode can't play after it. */
    private var openJob: Job? = null
    /**
     * Playback rates cycled by the speed button, starting at 1.0x.
     */
    private val speeds = floatArrayOf(1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /**
     * Posts that hide the overlay, the next-episode banner navigation and the debug auto-next all
     * run on this main-thread handler.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Saves progress and then re-posts itself, so it repeats every five seconds until
     * removeCallbacks stops it.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            saveCurrentProgress()
            progressHandler.postDelayed(this, 5_000)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.hide()
        setContentView(R.layout.activity_player)
        db = AppDatabase.getInstance(this)

        // Missing extras become empty strings, and the video URL falls back to the watch key, so
        // the playable URL equals the page URL when only one is passed.
        watchKey = intent.getStringExtra(EXTRA_WATCH_KEY) ?: ""
        videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL) ?: watchKey
        epTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        animeId = intent.getStringExtra(EXTRA_ANIME_ID) ?: ""
        animeTitle = intent.getStringExtra(EXTRA_ANIME_TITLE) ?: ""
        prevUrl = intent.getStringExtra(EXTRA_PREV_URL)
        prevTitle = intent.getStringExtra(EXTRA_PREV_TITLE)
        nextUrl = intent.getStringExtra(EXTRA_NEXT_URL)
        nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE)
        // Reads the extra as a Long first; if that gives 0 or less, it reads the same key as an
        // Int, so an Int-typed extra such as 15000 still yields 15000L.
        debugAutoNextMs = intent.getLongExtra(EXTRA_DEBUG_AUTO_NEXT_MS, 0L)
            .takeIf { it > 0 } ?: intent.getIntExtra(EXTRA_DEBUG_AUTO_NEXT_MS, 0).toLong()
        Log.d(tag, "debugAutoNextMs=$debugAutoNextMs")
        debugSeekNearEndMs = intent.getLongExtra(EXTRA_DEBUG_SEEK_NEAR_END_MS, 0L)
            .takeIf { it > 0 } ?: intent.getIntExtra(EXTRA_DEBUG_SEEK_NEAR_END_MS, 0).toLong()
        Log.d(tag, "debugSeekNearEndMs=$debugSeekNearEndMs")

        playerView = findViewById(R.id.playerView)
        webView = findViewById(R.id.webView)
        tvTitle = findViewById(R.id.tvTitle)
        tvNextEpisode = findViewById(R.id.tvNextEpisode)
        tvNextLabel = tvNextEpisode.findViewById(R.id.tvNextLabel)
        btnPrev = findViewById(R.id.btnPrev)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnNext = findViewById(R.id.btnNext)
        btnSpeed = findViewById(R.id.btnSpeed)
        overlay = findViewById(R.id.overlay)
        progressBar = findViewById(R.id.progressBar)

        tvTitle.text = epTitle
        setupOverlay()
        // Disables and dims prev/next from the intent values; refreshEpisodeNeighbors may update
        // them once the API answers.
        updateNavButtons()

        // A tap shows the overlay and focuses play/pause so the D-pad starts on a known button.
        playerView.setOnClickListener {
            showOverlayTemporarily()
            btnPlayPause.requestFocus()
        }
        webView.setOnClickListener { showOverlayTemporarily() }

        // Neighbors are resolved before opening the stream, so the prev/next buttons are already
        // set by the time playback starts.
        openJob = lifecycleScope.launch {
            refreshEpisodeNeighbors(videoUrl)
            openWithBestPlayer(videoUrl)
        }

        // Debug only: jumps to the next episode after the given delay, whatever the playback
        // state.
        if (debugAutoNextMs > 0L) {
            overlayHandler.postDelayed({
                Log.d(tag, "debugAutoNext trigger")
                playNextEpisode()
            }, debugAutoNextMs)
        }
    }

    /**
     * Shows the spinner during resolution, which runs on the IO dispatcher. It then picks
     * ExoPlayer when a stream URL exists, otherwise the WebView for a playable page that isn't a
     * watch route, and otherwise shows a toast and closes the screen.
     */
    private suspend fun openWithBestPlayer(inputUrl: String) {
        progressBar.visibility = View.VISIBLE
        val source = withContext(Dispatchers.IO) { resolveStreamSource(inputUrl) }
        progressBar.visibility = View.GONE
        Log.d(tag, "openWithBestPlayer input=$inputUrl stream=${source.streamUrl} fallback=${source.fallbackWebUrl}")
        // A resolved watch page becomes the progress key, so later saves and the resume lookup use
        // the page URL.
        source.fallbackWebUrl?.let { watchKey = it }

        if (source.streamUrl != null) {
            setupExoPlayer(source)
        } else {
            // With no fallback page, the input URL itself is tried; a watch-route URL always ends
            // here in the toast branch, because shouldUseWebFallback rejects it.
            val webUrl = source.fallbackWebUrl ?: inputUrl
            if (isPlayableUrl(webUrl) && shouldUseWebFallback(webUrl)) {
                setupWebViewFallback(webUrl)
            } else {
                Toast.makeText(this, "재생 가능한 소스를 찾지 못했습니다.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Numeric anime id as text plus a positive episode number, parsed from a watch URL.
     */
    private data class WatchRoute(val animeId: String, val episodeNumber: Int)
    /**
     * streamUrl null means nothing playable was found; fallbackWebUrl is the page to show or
     * re-resolve, and subtitleUrl is a WebVTT file.
     */
    internal data class StreamSource(
        val streamUrl: String?,
        val subtitleUrl: String? = null,
        val fallbackWebUrl: String? = null,
    )

    /**
     * Tries sources cheapest first: a URL that already names a media file, then the episode API
     * for a parsed watch route, then scraping the watch page and any iframe, then the m3u8 API
     * path found in the page. It makes blocking HTTP calls, so callers run it on Dispatchers.IO.
     * For example, "/anime/123/watch/5" resolves through the API when episode 5 exists there.
     */
    internal suspend fun resolveStreamSource(url: String): StreamSource {
        val clean = url.trim()
        /**
         * Anything that isn't http(s), including blank or "null", gets no stream and no fallback
         * page.
         */
        if (!isPlayableUrl(clean)) return StreamSource(null)
        if (isDirectMediaUrl(clean)) return StreamSource(clean)

        parseWatchRoute(clean)?.let { route ->
            resolveFromEpisodeApi(route, clean)?.let {
                // 자막이 없으면 watchUrl HTML에서 추가 시도
                if (it.subtitleUrl == null) {
                    // Scrapes the page only for the subtitle; if the fetch or the match fails, sub
                    // is null and the API stream is still returned.
                    val sub = fetchText(clean)?.let { html -> extractSubtitleUrl(html) }
                    return it.copy(subtitleUrl = sub)
                }
                return it
            }
        }

        /**
         * Reached for watch pages the route regex rejects, or when the API path found nothing.
         */
        if (clean.contains("animoa.net/anime/") && clean.contains("/watch/")) {
            val html = fetchText(clean)
                ?: return StreamSource(null, fallbackWebUrl = clean)

            // A stream URL written directly in the page wins over iframe and API lookups.
            val inlineUrl = extractM3u8FromText(html)
            if (!inlineUrl.isNullOrBlank()) return StreamSource(normalizeMediaCandidate(inlineUrl), fallbackWebUrl = clean)

            // Only the first iframe is followed, and only one level deep.
            val iframeUrl = extractIframeUrl(html, clean)
            if (!iframeUrl.isNullOrBlank()) {
                val iframeHtml = fetchText(iframeUrl)
                val iframeStream = iframeHtml?.let { extractM3u8FromText(it) }
                if (!iframeStream.isNullOrBlank()) {
                    return StreamSource(normalizeMediaCandidate(iframeStream), fallbackWebUrl = clean)
                }
            }

            // watchUrl HTML에서 api/m3u8 패턴 추출
            val m3u8Path = Regex("""\\u002Fapi\\u002Fanimes\\u002F\d+\\u002Fepisodes\\u002F\d+\\u002Fm3u8|\/api\/animes\/\d+\/episodes\/\d+\/m3u8""")
                .find(html)?.value?.replace("\\u002F", "/")
            // The subtitle is extracted once and attached to whichever API stream below succeeds.
            val subUrl = extractSubtitleUrl(html)

            if (!m3u8Path.isNullOrEmpty()) {
                // The same path is tried against the API host first and then the main site; the
                // first response that is a playlist or contains an m3u8 URL wins.
                for (base in listOf("https://api.animoa.net", "https://animoa.net")) {
                    val full = base + m3u8Path
                    val text = fetchText(full) ?: continue
                    // The body is itself a playlist, so the API URL is the stream.
                    if (text.contains("#EXTM3U")) return StreamSource(full, subUrl, fallbackWebUrl = clean)
                    val nested = Regex("""https?://[^"'\s]+\.m3u8(?:\?[^"'\s]*)?""").find(text)?.value
                    if (!nested.isNullOrEmpty()) return StreamSource(nested, subUrl, fallbackWebUrl = clean)
                }
            }

            // 자막만이라도 반환
            return StreamSource(null, fallbackWebUrl = clean, subtitleUrl = subUrl)
        }

        /**
         * Pages that are not watch routes go straight to the web fallback without any network
         * call.
         */
        return StreamSource(null, fallbackWebUrl = clean)
    }

    private fun parseWatchRoute(url: String): WatchRoute? {
        // Allows an optional slug segment before the id, so both "/anime/123/watch/5" and
        // "/anime/name/123/watch/5" give (123, 5).
        val m = Regex("""https?://(?:www\.)?animoa\.net/anime/(?:[^/]+/)?(\d+)/watch/(\d+)""").find(url)
        val animeId = m?.groupValues?.getOrNull(1).orEmpty()
        val epSlug = m?.groupValues?.getOrNull(2).orEmpty()
        // A non-numeric or missing episode segment, or episode 0, means no route.
        val episodeNumber = epSlug.toIntOrNull() ?: return null
        if (animeId.isBlank() || episodeNumber <= 0) return null
        return WatchRoute(animeId, episodeNumber)
    }

    /**
     * Finds the episode whose episode_number matches in the anime's episode list. It uses that
     * episode's video_url when it looks like a media file, and otherwise asks the per-episode m3u8
     * API. Null lets resolveStreamSource fall back to scraping.
     */
    private fun resolveFromEpisodeApi(route: WatchRoute, fallbackUrl: String): StreamSource? {
        val episodesUrl = "https://api.animoa.net/api/animes/${route.animeId}/episodes"
        val episodesResp = fetchJson(episodesUrl) ?: return null
        val data = episodesResp.optJSONArray("data") ?: return null

        var episodeId = 0
        var directVideoUrl: String? = null
        var subtitleUrl: String? = null
        // Stops at the first matching entry; entries that are not objects are skipped.
        for (i in 0 until data.length()) {
            val obj = data.optJSONObject(i) ?: continue
            val number = obj.optInt("episode_number", -1)
            if (number != route.episodeNumber) continue
            episodeId = obj.optInt("id", 0)
            // On Android, optString turns a JSON null into the text "null", so that value is
            // filtered out along with empty strings.
            directVideoUrl = obj.optString("video_url", "").trim()
                .takeIf { it.isNotEmpty() && !it.equals("null", true) }
            // A relative subtitle path such as "/uploads/subtitles/a.vtt" is prefixed with the
            // image host, and absolute URLs are kept.
            subtitleUrl = obj.optString("subtitle_url", "").trim()
                .takeIf { it.isNotEmpty() && !it.equals("null", true) }
                ?.let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://image.animoa.net$it" }
            break
        }

        // video_url is used only when isDirectMediaUrl accepts it, which also fixes the MIME
        // detection in setupExoPlayer.
        if (!directVideoUrl.isNullOrBlank() && isDirectMediaUrl(directVideoUrl)) {
            return StreamSource(directVideoUrl, subtitleUrl, fallbackWebUrl = fallbackUrl)
        }
        // Without an episode id there is no API path to query.
        if (episodeId <= 0) return null

        // The internal id is tried first and the episode number second, since the m3u8 endpoint
        // may expect either.
        val apis = listOf(
            "https://api.animoa.net/api/animes/${route.animeId}/episodes/$episodeId/m3u8",
            "https://api.animoa.net/api/animes/${route.animeId}/episodes/${route.episodeNumber}/m3u8",
        )

        // Each response is checked three ways in turn: a playlist body, an m3u8 or mp4 URL in the
        // text, and a JSON object naming the media.
        for (api in apis) {
            val body = fetchText(api) ?: continue
            if (body.contains("#EXTM3U")) return StreamSource(api, subtitleUrl, fallbackWebUrl = fallbackUrl)
            extractM3u8FromText(body)?.let { return StreamSource(normalizeMediaCandidate(it), subtitleUrl, fallbackWebUrl = fallbackUrl) }
            parseMediaUrlFromJsonText(body)?.let { return StreamSource(it, subtitleUrl, fallbackWebUrl = fallbackUrl) }
        }
        return null
    }

    /**
     * Tries four patterns in order and returns the first match, always as an absolute URL.
     */
    private fun extractSubtitleUrl(html: String): String? {
        // 1. full URL: https://image.animoa.net/uploads/subtitles/...vtt 또는 다른 도메인
        Regex("""https?://[^"'\s]+/uploads/subtitles/[^"'\s]+\.vtt""")
            .find(html)?.value?.let { return it }

        // 2. JSON escaped: \u002Fuploads\u002Fsubtitles\u002F...vtt
        Regex("""\\u002Fuploads\\u002Fsubtitles\\u002F[^"'\s]+\.vtt""")
            .find(html)?.value?.let {
                return "https://image.animoa.net" + it.replace("\\u002F", "/")
            }

        // 3. quoted relative path: "/uploads/subtitles/...vtt"
        Regex("""[\"'](/uploads/subtitles/[^\"'\s]+\.vtt)[\"']""")
            .find(html)?.groupValues?.getOrNull(1)?.let { return "https://image.animoa.net$it" }

        // 4. subtitle_url 필드: "subtitle_url":"..." 또는 'subtitle_url':'...'
        Regex("subtitle_url[\"'\\s]*:[\"'\\s]*([\"']?)([^\"',}\\s]+\\.vtt)\\1")
            .find(html)?.let { m ->
                val raw = m.groupValues.getOrNull(2) ?: return@let
                // A bare path is joined to the image host with a slash, so
                // "uploads/subtitles/a.vtt" becomes ".../uploads/subtitles/a.vtt".
                return if (raw.startsWith("http")) raw
                else "https://image.animoa.net" + if (raw.startsWith("/")) raw else "/$raw"
            }

        return null
    }

    /**
     * Tries, in order, an absolute m3u8 URL, one with JSON-escaped slashes, the relative API m3u8
     * path in plain or escaped form, and finally an absolute mp4 URL. Relative results still need
     * normalizeMediaCandidate.
     */
    private fun extractM3u8FromText(text: String): String? =
        Regex("""https?://[^"'\s]+\.m3u8(?:\?[^"'\s]*)?""").find(text)?.value
            ?: Regex("""https?:\\/\\/[^"'\s]+\.m3u8(?:\\?[^"'\s]*)?""")
                .find(text)?.value?.replace("\\/", "/")
            ?: Regex("""/api/animes/\d+/episodes/\d+/m3u8""").find(text)?.value
            ?: Regex("""\\/api\\/animes\\/\d+\\/episodes\\/\d+\\/m3u8""")
                .find(text)?.value?.replace("\\/", "/")
            ?: Regex("""https?://[^"'\s]+\.mp4(?:\?[^"'\s]*)?""").find(text)?.value

    /**
     * Only "/api/" paths are made absolute against the API host; every other value is returned
     * trimmed but otherwise as it came.
     */
    private fun normalizeMediaCandidate(candidate: String): String {
        val c = candidate.trim()
        return when {
            c.startsWith("https://") || c.startsWith("http://") -> c
            c.startsWith("/api/") -> "https://api.animoa.net$c"
            else -> c
        }
    }

    /**
     * Text that isn't a JSON object yields null. The listed keys are checked on the root, then on
     * its "data" object, and the first value that is http(s) or an "/api/" path wins.
     */
    private fun parseMediaUrlFromJsonText(text: String): String? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val keys = listOf("url", "m3u8", "stream", "stream_url", "playlist", "file")
        fun pick(obj: JSONObject?): String? {
            if (obj == null) return null
            for (k in keys) {
                val v = obj.optString(k, "").trim()
                if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("/api/")) {
                    return normalizeMediaCandidate(v)
                }
            }
            return null
        }
        return pick(root) ?: pick(root.optJSONObject("data"))
    }

    /**
     * Returns the first iframe src, resolved against the page URL so "/embed/9" becomes an
     * absolute URL. If URI parsing throws, the raw src is kept only when it is already absolute.
     */
    private fun extractIframeUrl(html: String, baseUrl: String): String? {
        val iframeRegex = Regex("""<iframe[^>]+src=[\"']([^\"']+)[\"']""", RegexOption.IGNORE_CASE)
        val src = iframeRegex.find(html)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (src.isEmpty()) return null
        return runCatching { URI(baseUrl).resolve(src).toString() }
            .getOrElse {
                when {
                    src.startsWith("https://") || src.startsWith("http://") -> src
                    else -> null
                }
            }
    }

    /**
     * Network lookup runs on the IO dispatcher; on null (not a watch route, API failure, no
     * episodes) the current prev/next values are left untouched.
     */
    private suspend fun refreshEpisodeNeighbors(baseUrl: String) {
        val neighbors = withContext(Dispatchers.IO) { resolveNeighborEpisodes(baseUrl) }
            ?: return
        prevUrl = neighbors.prevUrl
        prevTitle = neighbors.prevTitle
        nextUrl = neighbors.nextUrl
        nextTitle = neighbors.nextTitle
        Log.d(tag, "neighbors prev=$prevUrl next=$nextUrl")
        updateNavButtons()
    }

    /**
     * One list entry: episode number, display label and the canonical watch URL built from anime
     * id and number.
     */
    private data class EpisodeRef(val no: Int, val title: String, val watchUrl: String)
    internal data class NeighborResult(
        val prevUrl: String?,
        val prevTitle: String?,
        val nextUrl: String?,
        val nextTitle: String?,
    )

    /**
     * Builds neighbors from the sorted API episode list rather than the list order. With episodes
     * 1, 2 and 4 and current episode 3, there is no exact match, so the nearest entry is used; 2
     * and 4 tie, and minByOrNull keeps the first, so prev is 1 and next is 4.
     */
    internal fun resolveNeighborEpisodes(baseUrl: String): NeighborResult? {
        val route = parseWatchRoute(baseUrl) ?: return null
        val episodesResp = fetchJson("https://api.animoa.net/api/animes/${route.animeId}/episodes") ?: return null
        val data = episodesResp.optJSONArray("data") ?: return null
        val refs = ArrayList<EpisodeRef>(data.length())

        for (i in 0 until data.length()) {
            val obj = data.optJSONObject(i) ?: continue
            val no = obj.optInt("episode_number", 0)
            // Entries without a positive episode_number are dropped, so they never appear as
            // neighbors.
            if (no <= 0) continue
            val epTitle = obj.optString("title", "").trim()
            refs.add(
                EpisodeRef(
                    no = no,
                    title = if (epTitle.isNotEmpty()) "${no}화 $epTitle" else "${no}화",
                    watchUrl = "https://animoa.net/anime/${route.animeId}/watch/$no",
                ),
            )
        }
        if (refs.isEmpty()) return null

        val sorted = refs.sortedBy { it.no }
        val current = sorted.indexOfFirst { it.no == route.episodeNumber }.takeIf { it >= 0 }
            ?: sorted.indices.minByOrNull { abs(sorted[it].no - route.episodeNumber) }
            ?: return null

        /**
         * getOrNull gives null at either end of the list, which disables that button.
         */
        val prev = sorted.getOrNull(current - 1)
        val next = sorted.getOrNull(current + 1)
        return NeighborResult(prev?.watchUrl, prev?.title, next?.watchUrl, next?.title)
    }

    /**
     * Case-insensitive suffix test for HLS, MP4 and DASH files, also allowing a query string after
     * the extension; an API path ending in "/m3u8" is not counted.
     */
    private fun isDirectMediaUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.endsWith(".m3u8") || u.contains(".m3u8?") ||
            u.endsWith(".mp4") || u.contains(".mp4?") ||
            u.endsWith(".mpd") || u.contains(".mpd?")
    }

    /**
     * Network exceptions and non-2xx responses both become null; the non-local return inside use
     * still closes the response.
     */
    private fun fetchText(url: String): String? = runCatching {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            resp.body?.string()
        }
    }.getOrNull()

    /**
     * A body that isn't a JSON object also becomes null.
     */
    private fun fetchJson(url: String): JSONObject? = fetchText(url)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * False only for URLs containing both the anime path and "/watch/"; those pages are never
     * shown in the WebView.
     */
    internal fun shouldUseWebFallback(url: String): Boolean =
        !url.contains("animoa.net/anime/") || !url.contains("/watch/")

    /**
     * Media requests reuse the shared client's timeouts and interceptor, and add the Referer,
     * Origin and Accept headers to every playlist, segment and subtitle request.
     */
    private fun buildOkHttpDataSourceFactory(): OkHttpDataSource.Factory =
        OkHttpDataSource.Factory(http)
            .setUserAgent("Mozilla/5.0 (Linux; Android TV) BrimeTix")
            .setDefaultRequestProperties(
                mapOf(
                    "Referer" to "https://animoa.net/",
                    "Origin" to "https://animoa.net",
                    "Accept" to "*/*",
                ),
            )

    /**
     * Releases any previous player, switches the screen to the player view, builds a fresh
     * ExoPlayer at the current speed, and attaches the subtitle. It then restores progress,
     * handles end and error events, and restarts the save loop. Callers must be on the main
     * thread.
     */
    internal fun setupExoPlayer(source: StreamSource) {
        Log.d(tag, "setupExoPlayer stream=${source.streamUrl} subtitle=${source.subtitleUrl}")
        // Releasing first frees the old decoder before the new player is built.
        player?.release(); player = null
        playerView.player = null
        webView.visibility = View.GONE
        playerView.visibility = View.VISIBLE
        btnSpeed.isEnabled = true
        btnSubtitle.isEnabled = true

        // A new track selector per player keeps the subtitle toggle acting on the current player,
        // whose subtitles start on.
        trackSelector = DefaultTrackSelector(this)
        subtitlesEnabled = true; btnSubtitle.text = "자막 ON"
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(buildOkHttpDataSourceFactory()))
            .setTrackSelector(trackSelector)
            .build()
        // The chosen speed carries over to each new player.
        exo.playbackParameters = PlaybackParameters(speeds[speedIndex])
        playerView.player = exo
        // Built-in controls auto-hide after 3.5 s, the same delay as the custom overlay.
        playerView.controllerShowTimeoutMs = 3500

        if (source.streamUrl != null) {
            val mediaItem = MediaItem.Builder()
                .setUri(source.streamUrl)
                .apply {
                    // API URLs ending in "/m3u8" have no file extension, so HLS must be declared
                    // explicitly or the default factory could not infer it.
                    val lower = source.streamUrl.lowercase()
                    if (lower.contains("/m3u8") || lower.endsWith(".m3u8") || lower.contains(".m3u8?")) {
                        setMimeType(MimeTypes.APPLICATION_M3U8)
                    }
                    // The subtitle is side-loaded as Korean WebVTT and marked default, so it is
                    // selected when the text renderer is on.
                    if (!source.subtitleUrl.isNullOrBlank()) {
                        setSubtitleConfigurations(
                            listOf(
                                MediaItem.SubtitleConfiguration.Builder(Uri.parse(source.subtitleUrl))
                                    .setMimeType(MimeTypes.TEXT_VTT)
                                    .setLanguage("ko")
                                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                    .build(),
                            ),
                        )
                    }
                }.build()
            exo.setMediaItem(mediaItem)

            // The coroutine suspends on the database read before preparing, so the listener added
            // below is already attached when prepare runs.
            lifecycleScope.launch {
                val saved = withContext(Dispatchers.IO) { db.watchProgressDao().getByUrl(watchKey) }
                val pos = saved?.positionMs ?: 0L
                val dur = saved?.durationMs ?: 0L
                // Resumes only past 10 s and more than 30 s before the end. With 1,200,000 of
                // 1,440,000 ms it resumes at 1,200,000; at 1,420,000 it gets -1 and starts over.
                val seekTo = if (pos > 10_000L && (dur <= 0L || pos < dur - 30_000L)) pos else -1L
                val prefs = getSharedPreferences("aniflix_prefs", MODE_PRIVATE)
                // Stored in seconds, so 85 becomes 85,000 ms; it applies only when there is no
                // resume position.
                val skipIntroMs = prefs.getInt("skip_intro_seconds", 0) * 1000L
                exo.prepare()
                when {
                    seekTo > 0L -> exo.seekTo(seekTo)
                    skipIntroMs > 0L -> exo.seekTo(skipIntroMs)
                }
                exo.playWhenReady = true
                btnPlayPause.setImageResource(R.drawable.ic_pause)
            }

            exo.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Debug only: once the duration is known, it jumps debugSeekNearEndMs before
                    // the end. With 10,000 and a duration of 1,440,000 it lands at 1,430,000;
                    // clearing the field makes it happen once.
                    if (state == Player.STATE_READY && debugSeekNearEndMs > 0) {
                        val dur = exo.duration
                        if (dur > debugSeekNearEndMs + 2_000) {
                            Log.d(tag, "debugSeekNearEnd: dur=$dur seeking to ${dur - debugSeekNearEndMs}")
                            exo.seekTo(dur - debugSeekNearEndMs)
                            debugSeekNearEndMs = 0L
                        }
                    }
                    // The end is saved as completed, at full duration, and the next-episode banner
                    // shows only if a next URL is known.
                    if (state == Player.STATE_ENDED) {
                        saveCurrentProgress(completed = true)
                        nextUrl?.let { showNextEpisodeBanner(it) }
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
                }
                // Re-resolves from the page. A different stream restarts ExoPlayer; the same or no
                // stream switches to the WebView for a non-watch page; for a watch page the flag
                // is cleared and the failed player stays.
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(tag, "onPlayerError code=${error.errorCodeName} msg=${error.message}")
                    if (isRecoveringFromError) return
                    isRecoveringFromError = true
                    lifecycleScope.launch {
                        // 스트림을 다시 찾아보고, 안 되면 웹 페이지로 재생
                        val webUrl = source.fallbackWebUrl ?: videoUrl
                        val retried = withContext(Dispatchers.IO) { resolveStreamSource(webUrl) }
                        // Requiring a new URL stops a loop of retrying the same failing stream.
                        if (retried.streamUrl != null && retried.streamUrl != source.streamUrl) {
                            isRecoveringFromError = false
                            setupExoPlayer(retried)
                        } else if (shouldUseWebFallback(webUrl)) {
                            setupWebViewFallback(webUrl)
                        } else {
                            isRecoveringFromError = false
                        }
                    }
                }
            })
        }

        // Set only after setup, so the save loop and controls act on this player.
        player = exo
        // Removing before posting keeps a single five-second save loop running. Its first save
        // waits 5 s, so it can't overwrite the saved position before the start reads it.
        progressHandler.removeCallbacks(progressSaver)
        progressHandler.postDelayed(progressSaver, 5_000)
    }

    /**
     * Releases the player and shows the page in a WebView with JavaScript and DOM storage on and
     * autoplay allowed. Speed and subtitle buttons are disabled because they only drive ExoPlayer.
     */
    internal fun setupWebViewFallback(url: String) {
        Log.w(tag, "setupWebViewFallback url=$url")
        player?.release(); player = null
        playerView.player = null
        playerView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        btnSpeed.isEnabled = false
        btnSubtitle.isEnabled = false

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            // Lets an https page load http media or scripts instead of blocking them.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The spinner tracks page load and hides at 100 percent.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        // Setting any WebViewClient makes links load inside this WebView instead of being handed
        // to another app.
        webView.webViewClient = object : WebViewClient() {}
        webView.loadUrl(url)
    }

    // ── 컨트롤 오버레이 ───────────────────────────────────────────────────────
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Mirrors the text renderer state; it is reset to true for each new player.
     */
    private var subtitlesEnabled = true
    private lateinit var btnSubtitle: Button

    /**
     * Must run in onCreate before any player exists, because setupExoPlayer and
     * setupWebViewFallback both use btnSubtitle.
     */
    private fun setupOverlay() {
        btnPrev.setOnClickListener {
            prevUrl?.let { navigateTo(it, prevTitle ?: "이전화") }
        }
        btnPlayPause.setOnClickListener { togglePlayPause() }
        btnNext.setOnClickListener { playNextEpisode() }
        btnSpeed.setOnClickListener {
            // Cycles through the speeds and wraps, so 2.00x goes back to 1.00x; the rate also
            // applies to later players.
            speedIndex = (speedIndex + 1) % speeds.size
            val speed = speeds[speedIndex]
            player?.playbackParameters = PlaybackParameters(speed)
            btnSpeed.text = "%.2fx".format(speed)
        }
        btnSubtitle = findViewById(R.id.btnSubtitle)
        btnSubtitle.setOnClickListener {
            // Toggles by disabling the whole text renderer rather than deselecting a track, so it
            // works for any subtitle track the player mapped.
            val rendererIndex = findTextRendererIndex()
            if (rendererIndex != null) {
                subtitlesEnabled = !subtitlesEnabled
                val params = trackSelector.parameters.buildUpon()
                    .setRendererDisabled(rendererIndex, !subtitlesEnabled)
                    .build()
                trackSelector.setParameters(params)
                btnSubtitle.text = if (subtitlesEnabled) "자막 ON" else "자막 OFF"
            } else {
                Toast.makeText(this, "자막 트랙이 없습니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the first renderer that handles text tracks.
     */
    private fun findTextRendererIndex(): Int? {
        // Null until a player is built and its tracks are mapped, which leads to the "no subtitle
        // track" toast.
        if (!::trackSelector.isInitialized) return null
        val info = trackSelector.currentMappedTrackInfo ?: return null
        for (i in 0 until info.rendererCount) {
            if (info.getRendererType(i) == C.TRACK_TYPE_TEXT) return i
        }
        return null
    }

    /**
     * ExoPlayer is toggled directly; in the WebView the script toggles the first video element in
     * the page, and its result is ignored.
     */
    private fun togglePlayPause() {
        player?.let { exo ->
            if (exo.isPlaying) exo.pause() else exo.play()
            return
        }
        val js = """
            (function(){
              var v=document.querySelector('video');
              if(!v) return 'none';
              if(v.paused){v.play(); return 'playing';}
              v.pause(); return 'paused';
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Seeks relative to the current position and clamps at 0. An unknown duration is negative, so
     * the upper bound becomes Long.MAX_VALUE; at 5,000 ms, -10 s lands on 0.
     */
    private fun seekBy(ms: Long) {
        val exo = player ?: return
        val dur = exo.duration
        exo.seekTo((exo.currentPosition + ms).coerceIn(0L, if (dur > 0L) dur else Long.MAX_VALUE))
    }

    /**
     * Clears pending posts on overlayHandler so only the latest hide runs, 3.5 s after the last
     * call.
     */
    private fun showOverlayTemporarily() {
        overlay.visibility = View.VISIBLE
        overlayHandler.removeCallbacksAndMessages(null)
        overlayHandler.postDelayed({ overlay.visibility = View.GONE }, 3_500)
    }

    /**
     * Both buttons stay visible; a missing neighbor only disables the button and dims it to 35
     * percent.
     */
    private fun updateNavButtons() {
        val hasPrev = !prevUrl.isNullOrBlank()
        val hasNext = !nextUrl.isNullOrBlank()
        btnPrev.visibility = View.VISIBLE
        btnPrev.isEnabled = hasPrev
        btnPrev.alpha = if (hasPrev) 1f else 0.35f
        btnNext.visibility = View.VISIBLE
        btnNext.isEnabled = hasNext
        btnNext.alpha = if (hasNext) 1f else 0.35f
    }

    /**
     * Ignores URLs that aren't http(s); otherwise shows the label and navigates after five
     * seconds.
     */
    private fun showNextEpisodeBanner(nextUrl: String) {
        if (!isPlayableUrl(nextUrl)) return
        val title = nextTitle ?: "다음화"
        tvNextLabel.text = "다음: $title  (5초 후 자동 재생)"
        tvNextEpisode.visibility = View.VISIBLE
        overlayHandler.postDelayed({
            tvNextEpisode.visibility = View.GONE
            navigateTo(nextUrl, title)
        }, 5_000)
    }

    /**
     * With no known next URL, it first re-asks the API, then navigates or shows a toast. It
     * returns true on every path, so key handlers always consume the press.
     */
    private fun playNextEpisode(): Boolean {
        val target = nextUrl
        if (target.isNullOrBlank()) {
            lifecycleScope.launch {
                refreshEpisodeNeighbors(videoUrl)
                val refreshed = nextUrl
                if (refreshed.isNullOrBlank()) {
                    Toast.makeText(this@PlayerActivity, "다음 화가 없습니다.", Toast.LENGTH_SHORT).show()
                } else {
                    Log.d(tag, "playNextEpisode target=$refreshed")
                    navigateTo(refreshed, nextTitle ?: "다음화")
                }
            }
            return true
        }
        Log.d(tag, "playNextEpisode target=$target")
        navigateTo(target, nextTitle ?: "다음화")
        return true
    }

    /**
     * Saves and stops the current episode, then rewires the screen state to the new one before
     * opening it. The old episode becomes prev until refreshEpisodeNeighbors replaces it.
     */
    private fun navigateTo(newUrl: String, newTitle: String) {
        if (!isPlayableUrl(newUrl)) {
            Toast.makeText(this, "다음 에피소드 URL이 올바르지 않습니다.", Toast.LENGTH_SHORT).show()
            return
        }
        // The save must come before watchKey changes, or the old position would be written under
        // the new episode's key.
        saveCurrentProgress()
        progressHandler.removeCallbacks(progressSaver)
        player?.pause()
        // Rewinding the outgoing player stops it from showing the old episode's frames while the
        // new one resolves.
        player?.seekTo(0)

        prevUrl = videoUrl; prevTitle = epTitle
        videoUrl = newUrl; watchKey = newUrl
        epTitle = newTitle; tvTitle.text = newTitle
        updateNavButtons()

        // Copies are taken on the main thread so the IO coroutine writes consistent values.
        val aid = animeId; val aTitle = animeTitle
        // NonCancellable lets the write finish even if the activity's scope is cancelled. The row
        // seeds the new episode with its saved position and duration, or 0 for one not yet watched.
        lifecycleScope.launch(Dispatchers.IO + NonCancellable) {
            val saved = db.watchProgressDao().getByUrl(newUrl)
            db.watchProgressDao().upsert(WatchProgress(newUrl, aid, aTitle, newTitle, saved?.positionMs ?: 0, saved?.durationMs ?: 0))
        }

        // Cancelling the earlier open stops a slower resolution from starting the previous episode
        // after this one.
        openJob?.cancel()
        openJob = lifecycleScope.launch {
            refreshEpisodeNeighbors(newUrl)
            openWithBestPlayer(newUrl)
        }
    }

    /**
     * Writes the position under the current key. With completed set it stores the full duration,
     * when known, so the episode reads as finished. Duration is 0 when unknown.
     */
    private fun saveCurrentProgress(completed: Boolean = false) {
        // Without a player (still resolving, or in the WebView) there is no position to save, and
        // the stored one is kept. While an episode opens, the player still holds the one before it.
        val exo = player?.takeIf { openJob?.isActive != true } ?: return
        val pos = when {
            completed      -> exo.duration.takeIf { it > 0 } ?: exo.currentPosition
            else           -> exo.currentPosition
        }
        val dur = if (exo.duration > 0L) exo.duration else 0L
        // Values are captured before launching, so a later navigateTo can't change the key
        // mid-write.
        val key = watchKey; val aid = animeId; val aTitle = animeTitle; val title = epTitle
        lifecycleScope.launch(Dispatchers.IO + NonCancellable) {
            val row = WatchProgress(key, aid, aTitle, title, pos, dur)
            db.watchProgressDao().upsert(row)
            SyncService.push(row)
        }
    }

    /**
     * Only non-blank http(s) URLs pass; the text "null" in any case is rejected.
     */
    private fun isPlayableUrl(url: String?): Boolean {
        val u = url?.trim().orEmpty()
        if (u.isEmpty() || u.equals("null", true)) return false
        return u.startsWith("https://") || u.startsWith("http://")
    }

    // ── 키 이벤트 ─────────────────────────────────────────────────────────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up and repeats of unhandled keys go to the default
        // dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // A hidden overlay is only revealed; when it is visible, the timer restarts
                    // and the press falls through so the focused button clicks.
                    if (overlay.visibility != View.VISIBLE) {
                        showOverlayTemporarily()
                        btnPlayPause.requestFocus()
                        return true
                    }
                    showOverlayTemporarily()
                }
                // Left/right seek 10 s only while the overlay is hidden; with it visible they move
                // focus between buttons.
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    if (overlay.visibility != View.VISIBLE) {
                        seekBy(-10_000L); showOverlayTemporarily(); return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    if (overlay.visibility != View.VISIBLE) {
                        seekBy(10_000L); showOverlayTemporarily(); return true
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    showOverlayTemporarily(); togglePlayPause(); return true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_CHANNEL_UP -> {
                    showOverlayTemporarily(); if (playNextEpisode()) return true
                }
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // These keys reveal the overlay when hidden, and otherwise navigate focus.
                    if (overlay.visibility != View.VISIBLE) {
                        showOverlayTemporarily(); btnPlayPause.requestFocus(); return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back first walks the WebView's history. If nothing lies below this activity in its task, the
     * detail screen is opened before closing.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.visibility == View.VISIBLE && webView.canGoBack()) { webView.goBack(); return true }
            if (isTaskRoot && animeId.isNotBlank()) {
                AnimeDetailActivity.start(this, animeId, animeTitle, "", "")
            }
            finish(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Resumes only if playback was running at pause, so a user pause stays paused.
     */
    override fun onResume() {
        super.onResume()
        if (wasPlayingBeforePause) player?.play()
    }

    override fun onPause() {
        super.onPause()
        // Read before pausing, because pause clears isPlaying.
        wasPlayingBeforePause = player?.isPlaying == true
        player?.pause()
        saveCurrentProgress()
    }

    /**
     * The loop is stopped before the last save. The save must run before release, since it reads
     * the player's position and returns early once player is null.
     */
    override fun onDestroy() {
        progressHandler.removeCallbacks(progressSaver)
        overlayHandler.removeCallbacksAndMessages(null)
        saveCurrentProgress()
        player?.release(); player = null
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_WATCH_KEY     = "watch_key"
        private const val EXTRA_VIDEO_URL     = "video_url"
        private const val EXTRA_TITLE         = "ep_title"
        private const val EXTRA_ANIME_ID      = "anime_id"
        private const val EXTRA_ANIME_TITLE   = "anime_title"
        private const val EXTRA_PREV_URL      = "prev_video_url"
        private const val EXTRA_PREV_TITLE    = "prev_ep_title"
        private const val EXTRA_NEXT_URL      = "next_video_url"
        private const val EXTRA_NEXT_TITLE    = "next_ep_title"
        private const val EXTRA_DEBUG_AUTO_NEXT_MS    = "debug_auto_next_ms"
        private const val EXTRA_DEBUG_SEEK_NEAR_END_MS = "debug_seek_near_end_ms"

        /**
         * Starts the player screen; videoUrl defaults to the watch URL, and null neighbor values
         * are left out so the activity reads them back as null.
         */
        fun start(
            context: Context,
            watchUrl: String,
            epTitle: String,
            animeId: String,
            animeTitle: String = "",
            videoUrl: String = watchUrl,
            prevVideoUrl: String? = null,
            prevEpTitle: String? = null,
            nextVideoUrl: String? = null,
            nextEpTitle: String? = null,
        ) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    putExtra(EXTRA_WATCH_KEY, watchUrl)
                    putExtra(EXTRA_VIDEO_URL, videoUrl)
                    putExtra(EXTRA_TITLE, epTitle)
                    putExtra(EXTRA_ANIME_ID, animeId)
                    putExtra(EXTRA_ANIME_TITLE, animeTitle)
                    if (prevVideoUrl != null) putExtra(EXTRA_PREV_URL, prevVideoUrl)
                    if (prevEpTitle  != null) putExtra(EXTRA_PREV_TITLE, prevEpTitle)
                    if (nextVideoUrl != null) putExtra(EXTRA_NEXT_URL, nextVideoUrl)
                    if (nextEpTitle  != null) putExtra(EXTRA_NEXT_TITLE, nextEpTitle)
                },
            )
        }
    }
}
