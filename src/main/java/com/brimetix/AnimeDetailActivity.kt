/*
 * Shows one anime's detail screen, using the id, title, poster and url passed in its launch
 * intent. The title and poster appear at once. A lifecycle coroutine then reads the favorite flag
 * and the latest watch progress from the Room database on the IO dispatcher, and after that
 * fetches the full detail to fill the meta line, synopsis and episode list. Only episodes whose
 * video URL passes isPlayableUrl reach the play-first button or the episode adapter. Every route
 * into playback goes through PlayerActivity.start with this anime's id and title, and toggling a
 * favorite updates the flag and label before the database write.
 */
package com.brimetix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brimetix.adapter.EpisodeAdapter
import com.brimetix.data.AppDatabase
import com.brimetix.data.Favorite
import com.brimetix.model.AnimeDetail
import com.brimetix.network.AnimoaParser
import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnimeDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Puts the four values under the extra keys that onCreate reads back. A key renamed in
         * only one of the two places arrives as an empty string.
         */
        fun start(context: Context, id: String, title: String, poster: String, url: String) {
            val intent = Intent(context, AnimeDetailActivity::class.java).apply {
                putExtra("id", id)
                putExtra("title", title)
                putExtra("poster", poster)
                putExtra("url", url)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var db: AppDatabase
    private lateinit var ivBackdrop: ImageView
    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var btnFavorite: Button
    private lateinit var btnResume: Button
    private lateinit var btnPlayFirst: Button
    private lateinit var recyclerEpisodes: RecyclerView
    private lateinit var progressBar: ProgressBar

    /**
     * Filled from intent extras in onCreate. A missing extra becomes an empty string, which is
     * still used as the key for the favorite lookup, the progress lookup and the detail fetch.
     */
    private var animeId: String = ""
    private var animeTitle: String = ""
    private var posterUrl: String = ""
    private var animeUrl: String = ""
    /**
     * Set only when the detail fetch succeeds, and left null otherwise.
     */
    private var detail: AnimeDetail? = null
    /**
     * False until the first database read in onCreate returns. After that, toggleFavorite flips it
     * ahead of each write.
     */
    private var isFavorite = false

    /** 재생 불가능한 값(빈 값, "null", http(s)가 아닌 값) 필터링 */
    private fun isPlayableUrl(url: String?): Boolean {
        val s = url?.trim() ?: return false
        if (s.isEmpty()) return false
        if (s.equals("null", ignoreCase = true)) return false
        return s.startsWith("https://") || s.startsWith("http://")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anime_detail)
        db = AppDatabase.getInstance(this)

        animeId = intent.getStringExtra("id") ?: ""
        animeTitle = intent.getStringExtra("title") ?: ""
        posterUrl = intent.getStringExtra("poster") ?: ""
        animeUrl = intent.getStringExtra("url") ?: ""

        ivBackdrop = findViewById(R.id.ivBackdrop)
        ivPoster = findViewById(R.id.ivPoster)
        tvTitle = findViewById(R.id.tvTitle)
        tvMeta = findViewById(R.id.tvMeta)
        tvSynopsis = findViewById(R.id.tvSynopsis)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnResume = findViewById(R.id.btnResume)
        btnPlayFirst = findViewById(R.id.btnPlayFirst)
        recyclerEpisodes = findViewById(R.id.recyclerEpisodes)
        progressBar = findViewById(R.id.progressBar)

        tvTitle.text = animeTitle
        Glide.with(this).load(posterUrl).centerCrop().into(ivPoster)
        Glide.with(this).load(posterUrl).centerCrop().into(ivBackdrop)

        recyclerEpisodes.layoutManager = LinearLayoutManager(this)
        btnFavorite.setOnClickListener { toggleFavorite() }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        // The steps run in order on the main thread between IO hops. The favorite label is set
        // before the resume check, and the detail fetch starts only after both database reads
        // finish. Cancelling lifecycleScope on destroy stops whatever step is pending.
        lifecycleScope.launch {
            isFavorite = withContext(Dispatchers.IO) { db.favoriteDao().exists(animeId) }
            updateFavoriteButton()

            val lastProgress = withContext(Dispatchers.IO) {
                db.watchProgressDao().getLatestForAnime(animeId)
            }
            if (lastProgress != null) {
                // Integer percent watched. For example, positionMs 300000 of durationMs 1440000
                // gives 30000000 / 1440000 = 20, which is inside 5..95. A zero duration yields 0,
                // which keeps the resume button hidden.
                val pct = if (lastProgress.durationMs > 0)
                    (lastProgress.positionMs * 100 / lastProgress.durationMs).toInt() else 0
                // 유효한 http(s) URL만 허용 (빈 값/"null" 차단)
                val resumeUrl = lastProgress.watchUrl.trim()
                // Below 5 or above 95 percent, or with an unplayable URL, neither button's
                // visibility is changed here and play-first keeps its layout state.
                if (pct in 5..95 && isPlayableUrl(resumeUrl)) {
                    btnResume.visibility = View.VISIBLE
                    btnPlayFirst.visibility = View.GONE
                    btnResume.text = "이어보기 (${lastProgress.episodeLabel})"
                    btnResume.setOnClickListener {
                        // The stored watchUrl is passed as both the video and the watch URL, and
                        // no previous or next episode is given.
                        PlayerActivity.start(
                            this@AnimeDetailActivity,
                            videoUrl = resumeUrl,
                            epTitle = lastProgress.episodeLabel,
                            animeId = animeId,
                            animeTitle = animeTitle,
                            watchUrl = resumeUrl
                        )
                    }
                }
            }

            progressBar.visibility = View.VISIBLE
            val result = withContext(Dispatchers.IO) {
                // Any exception from the fetch becomes null, so the intent's title and poster stay
                // on screen with no meta, synopsis or episode list, and a message says so.
                runCatching { AnimoaParser.fetchDetail(animeId) }.getOrNull()
            }
            progressBar.visibility = View.GONE

            if (result != null) {
                detail = result
                // Empty fields are dropped so no stray separators appear. For example, genres
                // "Action", studio "", year "" and rating "8.1" give "Action  |  8.1".
                tvMeta.text = listOf(result.genres, result.studio, result.year, result.rating)
                    .filter { it.isNotEmpty() }.joinToString("  |  ")
                tvSynopsis.text = result.synopsis

                // 재생 가능한 에피소드만
                val playable = result.episodes.filter { isPlayableUrl(it.videoUrl) }

                // The first playable episode, not the first listed one. Unplayable entries ahead
                // of it are skipped.
                val firstEp = playable.firstOrNull()
                if (firstEp != null) {
                    btnPlayFirst.setOnClickListener {
                        PlayerActivity.start(
                            this@AnimeDetailActivity,
                            videoUrl = firstEp.videoUrl,
                            epTitle = firstEp.title,
                            animeId = animeId,
                            animeTitle = animeTitle,
                            watchUrl = firstEp.videoUrl,
                            nextVideoUrl = playable.getOrNull(1)?.videoUrl,
                            nextEpTitle = playable.getOrNull(1)?.title
                        )
                    }
                } else {
                    // With nothing playable, the button stays clickable but is dimmed and only
                    // shows a toast.
                    btnPlayFirst.text = "재생 준비중"
                    btnPlayFirst.alpha = 0.6f
                    btnPlayFirst.setOnClickListener {
                        Toast.makeText(
                            this@AnimeDetailActivity,
                            "아직 재생 가능한 영상이 없습니다.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // The adapter gets the filtered list. The callback forwards whatever prev and next
                // the adapter supplies, and either may be null.
                val adapter = EpisodeAdapter(playable) { episode, prev, next ->
                    PlayerActivity.start(
                        this@AnimeDetailActivity,
                        videoUrl = episode.videoUrl,
                        epTitle = episode.title,
                        animeId = animeId,
                        animeTitle = animeTitle,
                        watchUrl = episode.videoUrl,
                        prevVideoUrl = prev?.videoUrl,
                        prevEpTitle = prev?.title,
                        nextVideoUrl = next?.videoUrl,
                        nextEpTitle = next?.title
                    )
                }
                recyclerEpisodes.adapter = adapter
            } else {
                // On failure no adapter is attached and no click listener is set on play-first
                // here.
                Toast.makeText(this@AnimeDetailActivity, "상세 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun toggleFavorite() {
        // The label flips at once. The write takes the state that the label shows; it starts on the
        // main thread, so Room's serial transaction executor runs the writes in tap order.
        isFavorite = !isFavorite
        updateFavoriteButton()
        // Captured before launch, so a later tap that flips isFavorite again can't change which
        // write this coroutine performs.
        val favorite = isFavorite
        lifecycleScope.launch {
            if (favorite) {
                // The row is built from the intent values, not from the fetched detail.
                db.favoriteDao().insert(Favorite(animeId, animeTitle, posterUrl, animeUrl))
            } else {
                db.favoriteDao().deleteById(animeId)
            }
        }
    }

    private fun updateFavoriteButton() {
        btnFavorite.text = if (isFavorite) "★ 즐겨찾기 해제" else "☆ 즐겨찾기 추가"
    }
}
