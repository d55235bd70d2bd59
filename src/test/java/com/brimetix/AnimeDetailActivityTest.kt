/*
 * Robolectric tests of the anime detail screen. Each test opens the activity with id, title,
 * poster and page extras, then waits for the details that load asynchronously. It then checks the
 * text shown, the intents sent to the player, the range in which the resume button appears, and
 * the favorite toggle against the database. The database is one shared instance, so tearDown
 * resets it after every test to keep rows from carrying over.
 */
package com.brimetix

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.data.AppDatabase
import com.brimetix.data.WatchProgress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnimeDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)

    @After fun tearDown() = resetDatabase()

    /**
     * Builds the intent other screens send, with the poster and page URLs derived from the id.
     * setup() runs the activity through create, start and resume so its loads begin.
     */
    private fun open(id: String, title: String): AnimeDetailActivity {
        val intent = Intent(app, AnimeDetailActivity::class.java).putExtra("id", id).putExtra("title", title)
            .putExtra("poster", "https://image.animoa.net/uploads/posters/$id.jpg").putExtra("url", "https://animoa.net/anime/$id")
        return Robolectric.buildActivity(AnimeDetailActivity::class.java, intent).setup().get()
    }

    private fun watch(id: String, n: Int) = "https://animoa.net/anime/$id/watch/$n"

    @Test fun detailShowsServerDataAndStartsEpisodes() {
        val activity = open("101", "하늘의 검사")
        val episodes = activity.findViewById<RecyclerView>(R.id.recyclerEpisodes)
        assertEquals("하늘의 검사", activity.findViewById<TextView>(R.id.tvTitle).text)
        // The title comes from the intent and is shown at once. The meta line, synopsis and
        // episodes arrive later, so the test waits for the second episode's row before reading any
        // of them.
        waitUntil { episodes.findViewHolderForAdapterPosition(1) != null }
        assertEquals("액션  |  2024", activity.findViewById<TextView>(R.id.tvMeta).text)
        assertEquals("하늘섬을 지키는 젊은 검사의 이야기.", activity.findViewById<TextView>(R.id.tvSynopsis).text)
        assertEquals(3, episodes.adapter!!.itemCount)

        // Playing the first episode sends its page as watch_key and the second episode as next.
        // With no previous episode, the intent carries no prev extra at all, not even a null one.
        activity.findViewById<Button>(R.id.btnPlayFirst).performClick()
        var intent = shadowOf(activity).nextStartedActivity
        assertEquals(watch("101", 1), intent.getStringExtra("watch_key"))
        assertEquals("1화 출발", intent.getStringExtra("ep_title"))
        assertEquals(watch("101", 2), intent.getStringExtra("next_video_url"))
        assertEquals("2화", intent.getStringExtra("next_ep_title"))
        assertFalse(intent.hasExtra("prev_video_url"))

        // The middle row gets both neighbours, matching EpisodeAdapter's position - 1 and position
        // + 1.
        episodes.clickItem(1)
        intent = shadowOf(activity).nextStartedActivity
        assertEquals("2화", intent.getStringExtra("ep_title"))
        assertEquals(watch("101", 1), intent.getStringExtra("prev_video_url"))
        assertEquals("1화 출발", intent.getStringExtra("prev_ep_title"))
        assertEquals(watch("101", 3), intent.getStringExtra("next_video_url"))
        assertEquals("3화 결전", intent.getStringExtra("next_ep_title"))

        activity.findViewById<ImageButton>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun titleWithoutEpisodesIsNotPlayable() {
        val activity = open("104", "방영 예정 로맨스")
        val play = activity.findViewById<Button>(R.id.btnPlayFirst)
        // For a title without episodes, the play button relabels itself once loading finishes. A
        // click then only shows a toast and starts nothing.
        waitUntil { play.text.toString() == "재생 준비중" }
        play.performClick()
        assertEquals("아직 재생 가능한 영상이 없습니다.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun resumeShowsOnlyBetweenFiveAndNinetyFivePercent() = runBlocking {
        // Positions are measured against a 100_000 ms duration. 4_000 (4%) and 96_000 (96%) stay
        // hidden, while 5_000 and 95_000 sit exactly on the bounds and show, so both ends of the
        // range are inclusive.
        for ((position, shown) in listOf(4_000L to false, 5_000L to true, 95_000L to true, 96_000L to false)) {
            // upsert replaces the same watch URL on each pass, so every iteration sees only its
            // own position.
            db.watchProgressDao().upsert(WatchProgress(watch("105", 2), "105", "강철 로봇 대전", "2화 반격", position, 100_000))
            val activity = open("105", "강철 로봇 대전")
            val resume = activity.findViewById<Button>(R.id.btnResume)
            // Visibility is judged only after the meta text appears, which marks the loaded state.
            waitUntil { activity.findViewById<TextView>(R.id.tvMeta).text.isNotEmpty() }
            assertEquals("at $position", shown, resume.visibility == View.VISIBLE)
            if (shown) {
                assertEquals("이어보기 (2화 반격)", resume.text)
                resume.performClick()
                assertEquals(watch("105", 2), shadowOf(activity).nextStartedActivity.getStringExtra("watch_key"))
            }
        }
    }

    @Test fun favoriteToggleAddsAndRemoves() = runBlocking {
        val activity = open("102", "바다의 노래")
        val button = activity.findViewById<Button>(R.id.btnFavorite)
        // The test waits for the not-yet-favorite label before clicking.
        waitUntil { button.text.toString() == "☆ 즐겨찾기 추가" }
        // The label flips at once, but the database write lands later, hence the wait on getById
        // before the row is read. The stored poster is the one passed in the intent.
        button.performClick()
        assertEquals("★ 즐겨찾기 해제", button.text)
        waitUntil { runBlocking { db.favoriteDao().getById("102") } != null }
        assertEquals("https://image.animoa.net/uploads/posters/102.jpg", db.favoriteDao().getById("102")!!.posterUrl)

        // A fresh activity must read the stored favorite and show the remove label. Its click then
        // removes the row, again asynchronously.
        val reopened = open("102", "바다의 노래").findViewById<Button>(R.id.btnFavorite)
        waitUntil { reopened.text.toString() == "★ 즐겨찾기 해제" }
        reopened.performClick()
        assertEquals("☆ 즐겨찾기 추가", reopened.text)
        waitUntil { !runBlocking { db.favoriteDao().exists("102") } }
    }
}
