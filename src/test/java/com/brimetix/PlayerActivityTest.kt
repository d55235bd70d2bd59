/*
 * Robolectric tests of PlayerActivity: resolving watch pages to stream sources, the start
 * position, the controls, end-of-episode handling, remote keys and the web fallback. Each test
 * starts the player through PlayerActivity.start, as other screens do, and reads the ExoPlayer by
 * reflection from the private player field. It then polls until asynchronous resolving, seeking or
 * saving settles. Progress is written to the shared database and pushed to the sync server, so
 * tearDown clears both.
 */
package com.brimetix

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.brimetix.PlayerActivity.StreamSource
import com.brimetix.data.AppDatabase
import com.brimetix.data.WatchProgress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)

    @After fun tearDown() {
        clearSyncServer()
        resetDatabase()
    }

    private fun watch(id: String, n: Int) = "https://animoa.net/anime/$id/watch/$n"

    /** Starts the player the way the detail screen does, and returns the intent it was given. */
    private fun launch(url: String, title: String, animeId: String = "101", next: String? = null, seekNearEndMs: Long = 0): ActivityController<PlayerActivity> {
        // A ContextWrapper whose startActivity only records the intent captures exactly what
        // PlayerActivity.start builds. That intent is then run in a controller.
        var intent: Intent? = null
        val recorder = object : ContextWrapper(app) {
            override fun startActivity(i: Intent) { intent = i }
        }
        PlayerActivity.start(recorder, url, title, animeId, "애니", nextVideoUrl = next, nextEpTitle = next?.let { "다음" })
        // The debug extra is added only when positive, so with the default 0 the intent stays
        // exactly as start built it.
        if (seekNearEndMs > 0) intent!!.putExtra("debug_seek_near_end_ms", seekNearEndMs)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * The field is read by name through reflection, so renaming player breaks these tests at run
     * time, not at compile time.
     */
    private val PlayerActivity.exo: ExoPlayer?
        get() = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer?

    /** The media play, so a position read a moment after a seek has moved on a little. */
    private fun ExoPlayer.assertAt(ms: Long) = assertEquals(ms.toDouble(), currentPosition.toDouble(), 1_000.0)

    @Test fun watchPagesResolveToStreamsWithSubtitles() = runBlocking {
        // Any started player serves here; the test only calls resolveStreamSource on it.
        val player = launch("https://cdn.example/a.mp4", "직접").get()
        val sub = "https://image.animoa.net/uploads/subtitles/101-1.vtt"
        // Through the episode API, by episode id.
        assertEquals(StreamSource("https://api.animoa.net/api/animes/101/episodes/1011/m3u8", sub, watch("101", 1)),
            player.resolveStreamSource(watch("101", 1)))
        // The API has no subtitle and neither has the page.
        assertEquals(StreamSource("https://api.animoa.net/api/animes/101/episodes/1012/m3u8", null, watch("101", 2)),
            player.resolveStreamSource(watch("101", 2)))
        // A direct video_url plays as is.
        assertEquals(StreamSource("https://animoa.net/media/102-2.mp4", null, watch("102", 2)),
            player.resolveStreamSource(watch("102", 2)))
        // A slug route skips the API: the page names the m3u8 path and the subtitle.
        val slug = "https://animoa.net/anime/sky-sword/watch/1"
        assertEquals(StreamSource("https://api.animoa.net/api/animes/101/episodes/1/m3u8", sub, slug),
            player.resolveStreamSource(slug))
        // A URL that isn't a watch page comes back as the source itself, with the other fields at
        // their defaults.
        assertEquals(StreamSource("https://cdn.example/a.mp4"), player.resolveStreamSource("https://cdn.example/a.mp4"))
        // The literal text "null" resolves to a source whose URL is null.
        assertEquals(StreamSource(null), player.resolveStreamSource("null"))
    }

    @Test fun playerStartsAtSavedPositionElseAtIntroSkip() = runBlocking {
        // commit() writes synchronously, so the 90-second intro skip is stored before the player
        // reads it.
        app.getSharedPreferences("aniflix_prefs", Context.MODE_PRIVATE).edit().putInt("skip_intro_seconds", 90).commit()
        val dao = db.watchProgressDao()
        // Episode 1 is saved at 60_000 and starts there. Episode 2 is saved at 1_420_000 of
        // 1_440_000, only 20 s before the end, yet starts at the 90_000 intro skip. Episode 4 has
        // nothing saved and also starts at 90_000.
        dao.upsert(WatchProgress(watch("105", 1), "105", "강철 로봇 대전", "1화 기동", 60_000, 1_440_000))
        dao.upsert(WatchProgress(watch("105", 2), "105", "강철 로봇 대전", "2화 반격", 1_420_000, 1_440_000))
        for ((n, expected) in listOf(1 to 60_000L, 2 to 90_000L, 4 to 90_000L)) {
            val player = launch(watch("105", n), "${n}화", "105").get()
            waitUntil { (player.exo?.currentPosition ?: 0) > 0 }
            player.exo!!.assertAt(expected)
        }
        val player = launch(watch("101", 1), "1화", "101").get()
        waitUntil { player.exo?.currentMediaItem != null }
        // single() also asserts that the media item carries exactly one subtitle configuration.
        val subtitle = player.exo!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        assertEquals("https://image.animoa.net/uploads/subtitles/101-1.vtt", subtitle.uri.toString())
    }

    @Test fun controlsSaveProgressChangeSpeedAndMoveBetweenEpisodes() = runBlocking {
        val controller = launch(watch("101", 2), "2화")
        val player = controller.get()
        val prev = player.findViewById<ImageButton>(R.id.btnPrev)
        val next = player.findViewById<ImageButton>(R.id.btnNext)
        // Episode 2 has episodes on both sides, so both buttons enable once the neighbours are
        // known.
        waitUntil { player.exo != null && prev.isEnabled && next.isEnabled }

        val speed = player.findViewById<Button>(R.id.btnSpeed)
        // Five presses walk 1.25, 1.50, 1.75 and 2.00, then wrap back to 1.00. Each step checks
        // the label and the player's actual speed together.
        val speeds = (1..5).map { speed.performClick(); speed.text.toString() to player.exo!!.playbackParameters.speed }
        assertEquals(listOf("1.25x" to 1.25f, "1.50x" to 1.5f, "1.75x" to 1.75f, "2.00x" to 2f, "1.00x" to 1f), speeds)

        // Pausing saves progress under the page URL, with the title passed to start as its label.
        controller.pause()
        waitUntil { runBlocking { db.watchProgressDao().getByUrl(watch("101", 2)) } != null }
        assertEquals("2화", db.watchProgressDao().getByUrl(watch("101", 2))!!.episodeLabel)
        // After a local delete, a pull brings the row back, which shows the pause also pushed it
        // to the sync server.
        db.watchProgressDao().delete(watch("101", 2))
        waitUntil { runBlocking { SyncService.pull(db) && db.watchProgressDao().getByUrl(watch("101", 2)) != null } }
        controller.resume()

        // Episode 3 is saved 60 s in before moving there, so the test can see navigation resume at
        // the saved position.
        db.watchProgressDao().upsert(WatchProgress(watch("101", 3), "101", "애니", "3화 결전", 60_000, 1_440_000))
        next.performClick()
        val title = player.findViewById<TextView>(R.id.tvTitle)
        assertEquals("3화 결전", title.text)
        // Episode 3 is the last one, so next disables while prev stays enabled.
        waitUntil { !next.isEnabled && prev.isEnabled }
        // Moving to an episode keeps its saved position, and the player resumes there.
        waitUntil { (player.exo?.currentPosition ?: 0) >= 60_000 }
        // Episode 3 has a subtitle: the button turns its text track off and on.
        val subtitle = player.findViewById<Button>(R.id.btnSubtitle)
        fun textSelected() = player.exo?.currentTracks?.isTypeSelected(C.TRACK_TYPE_TEXT) == true
        waitUntil { textSelected() }
        subtitle.performClick()
        assertEquals("자막 OFF", subtitle.text)
        waitUntil { !textSelected() }
        subtitle.performClick()
        assertEquals("자막 ON", subtitle.text)
        waitUntil { textSelected() }
        // The media-next key on the last episode only shows a toast.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        waitUntil { ShadowToast.getTextOfLatestToast() == "다음 화가 없습니다." }
        prev.performClick()
        assertEquals("2화", title.text)
        // Moving away from episode 3 keeps its stored position at or beyond 60_000 rather than
        // resetting it.
        assertTrue(db.watchProgressDao().getByUrl(watch("101", 3))!!.positionMs >= 60_000)

        // Next then prev at once: only the last pressed episode opens.
        waitUntil { next.isEnabled }
        // Each episode the player actually opens logs one message starting with openWithBestPlayer
        // under the player's tag, so this count tracks opens.
        fun opens() = ShadowLog.getLogsForTag("BrimeTix/Player").count { it.msg.startsWith("openWithBestPlayer") }
        val opened = opens()
        // Next and prev are pressed back to back. The player must settle on episode 2's stream
        // (episode id 1012).
        next.performClick(); prev.performClick()
        waitUntil { player.exo?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/episodes/1012/m3u8") }
        // One more second of wall time lets a late open from the next press show up in the log
        // before the count is checked: exactly one new open.
        val settled = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > settled }
        assertEquals(opened + 1, opens())
        assertEquals("2화", title.text)
    }

    @Test fun endOfEpisodeIsSavedCompletedAndTheNextPlaysAfterTheBanner() {
        // The debug extra lets the test reach the end of episode 1 without playing it through.
        val player = launch(watch("101", 1), "1화 출발", seekNearEndMs = 3_000).get()
        val banner = player.findViewById<View>(R.id.tvNextEpisode)
        waitUntil { banner.visibility == View.VISIBLE }
        val shownAt = SystemClock.uptimeMillis()
        // The label names episode 2 and a five-second countdown, which the elapsed-time check
        // below also enforces.
        assertEquals("다음: 2화  (5초 후 자동 재생)", player.findViewById<TextView>(R.id.tvNextLabel).text)
        // Completed: stored at its full length, 144 segments of 10 s.
        waitUntil { runBlocking { db.watchProgressDao().getByUrl(watch("101", 1)) }?.let { it.positionMs to it.durationMs } == 1_440_000L to 1_440_000L }

        waitUntil { banner.visibility == View.GONE }
        // The banner must have stayed at least 5_000 ms before it hides and episode 2 takes over.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 5_000)
        assertEquals("2화", player.findViewById<TextView>(R.id.tvTitle).text)
        // Episode 2's stream must be not only loaded but playing.
        waitUntil { player.exo?.run { isPlaying && currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/episodes/1012/m3u8") } == true }
    }

    @Test fun keysShowControlsSeekAndBackOpensDetail() {
        // While the stream is still resolving, the subtitle button finds no track.
        val resolving = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("watch_key", watch("101", 1))).create()
        resolving.get().findViewById<Button>(R.id.btnSubtitle).performClick()
        assertEquals("자막 트랙이 없습니다.", ShadowToast.getTextOfLatestToast())
        // The bare controller is destroyed so its activity doesn't keep running beside the one
        // launched next.
        resolving.destroy()
        val player = launch(watch("101", 1), "1화 출발").get()
        val overlay = player.findViewById<View>(R.id.overlay)
        waitUntil { player.exo?.currentMediaItem != null }
        // The overlay is hidden by hand. The first center key then only reveals the overlay and
        // moves focus to play/pause.
        overlay.visibility = View.GONE
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(player.findViewById<View>(R.id.btnPlayPause).isFocused)
        overlay.visibility = View.GONE
        // With the overlay hidden, D-pad right moves from 0 to about 10_000. The rewind that
        // follows leaves 10_000 in place, and only after hiding the overlay again does a rewind
        // bring it back to 0.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        player.exo!!.assertAt(10_000L)
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))
        player.exo!!.assertAt(10_000L)
        overlay.visibility = View.GONE
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))
        player.exo!!.assertAt(0L)

        // Back is consumed, finishes the player and opens the detail screen for the anime the
        // episode belongs to.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertTrue(player.isFinishing)
        val detail = shadowOf(player).nextStartedActivity
        assertEquals(AnimeDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("101", detail.getStringExtra("id"))
    }

    @Test fun pagesWithoutStreamFallBackToWebOrEnd() = runBlocking {
        // An address that resolves to no stream, but with stored progress for the web fallback to
        // keep.
        val saved = WatchProgress("https://example.org/watch", "101", "애니", "웹", 60_000, 1_440_000)
        db.watchProgressDao().upsert(saved)
        val controller = launch("https://example.org/watch", "웹")
        val web = controller.get()
        waitUntil { web.findViewById<View>(R.id.webView).visibility == View.VISIBLE }
        // The WebView has no position to save, so pausing keeps the stored one.
        controller.pause()
        // The half-second sleep gives any save time to run. The stored row must still equal the
        // original exactly.
        Thread.sleep(500)
        assertEquals(saved, db.watchProgressDao().getByUrl(saved.watchUrl))
        // In web mode the player view is gone, speed and subtitle are disabled, and the WebView
        // loads the given address.
        assertEquals(View.GONE, web.findViewById<View>(R.id.playerView).visibility)
        assertFalse(web.findViewById<Button>(R.id.btnSpeed).isEnabled)
        assertFalse(web.findViewById<Button>(R.id.btnSubtitle).isEnabled)
        assertEquals("https://example.org/watch", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        // An id with no page data makes the player give up: it shows a toast and finishes.
        val missing = launch(watch("999", 1), "없음", "999").get()
        waitUntil { missing.isFinishing }
        assertEquals("재생 가능한 소스를 찾지 못했습니다.", ShadowToast.getTextOfLatestToast())
    }
}
