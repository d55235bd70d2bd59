/*
 * Robolectric tests of the home screen: the rows filled from the content server, the hero banner,
 * the menu and remote keys, the continue-watching row with its manage mode, and the favorites row.
 * Each test launches MainActivity, waits for asynchronous loads, clicks a row item or button, and
 * checks the intent the shadow recorded. The home also pulls progress from the sync server.
 * tearDown therefore clears that server as well as the database, so one test's rows don't come
 * back in the next.
 */
package com.brimetix

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.data.AppDatabase
import com.brimetix.data.Favorite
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After fun tearDown() {
        clearSyncServer()
        resetDatabase()
    }

    /**
     * setup() takes the activity through create, start and resume, which starts its loads.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Both helpers act on the receiver activity: one clicks an item in the row with the given view
     * id, the other reads the intent the activity started last.
     */
    private fun MainActivity.clickItem(rowId: Int, position: Int) = findViewById<RecyclerView>(rowId).clickItem(position)

    private fun MainActivity.nextStarted() = shadowOf(this).nextStartedActivity

    @Test fun homeRowsFillFromContentServer() {
        val activity = launch()
        val rvNew = activity.findViewById<RecyclerView>(R.id.rvNew)
        // Rows fill asynchronously. rvNew having items is the signal to continue, and the counts
        // of the other rows are then asserted as already filled.
        waitUntil { (rvNew.adapter?.itemCount ?: 0) > 0 }
        assertEquals(3, rvNew.adapter!!.itemCount)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvPopular).adapter!!.itemCount)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvCompleted).adapter!!.itemCount)
        // Clicking the first popular card opens the detail screen with that item's id.
        activity.clickItem(R.id.rvPopular, 0)
        assertEquals("102", activity.nextStarted().getStringExtra("id"))
    }

    @Test fun heroShowsTheFirstNewItemAndOpensItsDetail() {
        val activity = launch()
        val hero = activity.findViewById<View>(R.id.heroContainer)
        // The test also waits for the drawable, so the hero image load has landed and not only the
        // container is shown.
        waitUntil { hero.visibility == View.VISIBLE && activity.findViewById<ImageView>(R.id.ivHero).drawable != null }
        assertEquals("하늘의 검사", activity.findViewById<TextView>(R.id.tvHeroTitle).text)
        assertEquals("3화", activity.findViewById<TextView>(R.id.tvHeroMeta).text)
        // Play and Info both open the detail screen for the hero item, not the player, and pass
        // its poster along.
        for (button in listOf(R.id.btnHeroPlay, R.id.btnHeroInfo)) {
            activity.findViewById<Button>(button).performClick()
            val intent = activity.nextStarted()
            assertEquals(AnimeDetailActivity::class.java.name, intent.component!!.className)
            assertEquals("101", intent.getStringExtra("id"))
            assertEquals("https://image.animoa.net/uploads/posters/101.jpg", intent.getStringExtra("poster"))
        }
    }

    @Test fun menuOpensItsScreens() {
        val activity = launch()
        // Runs an action and reports the started screen's short class name with its category
        // extra, which is null when absent.
        fun opened(action: () -> Unit): Pair<String, String?> {
            action()
            val intent = activity.nextStarted()
            return intent.component!!.shortClassName.removePrefix(".") to intent.getStringExtra("category")
        }
        assertEquals("SearchActivity" to "popular", opened { activity.findViewById<Button>(R.id.btnPopular).performClick() })
        assertEquals("SearchActivity" to "completed", opened { activity.findViewById<Button>(R.id.btnCompleted).performClick() })
        assertEquals("FavoritesActivity" to null, opened { activity.findViewById<Button>(R.id.btnFavorites).performClick() })
        assertEquals("SearchActivity" to null, opened { activity.findViewById<View>(R.id.btnSearch).performClick() })
        assertEquals("SettingsActivity" to null, opened { activity.findViewById<Button>(R.id.btnSettings).performClick() })
        // The red and green programme keys are shortcuts to favorites and search. onKeyDown is
        // called with a null event.
        assertEquals("FavoritesActivity" to null, opened { activity.onKeyDown(KeyEvent.KEYCODE_PROG_RED, null) })
        assertEquals("SearchActivity" to null, opened { activity.onKeyDown(KeyEvent.KEYCODE_PROG_GREEN, null) })

        val home = activity.findViewById<Button>(R.id.btnHome)
        val popular = activity.findViewById<Button>(R.id.btnPopular)
        // The focus listener is called directly. Focusing a menu button marks it selected and
        // clears the others, so focusing settings afterwards leaves popular unselected.
        popular.onFocusChangeListener.onFocusChange(popular, true)
        assertTrue(popular.isSelected)
        assertFalse(home.isSelected)
        val settings = activity.findViewById<Button>(R.id.btnSettings)
        settings.onFocusChangeListener.onFocusChange(settings, true)
        assertFalse(popular.isSelected)
    }

    @Test fun continueWatchingResumesAndDeletesInManageMode() = runBlocking {
        // The last argument orders the rows: newer has the larger value (2_000 against 1_000) and
        // is expected at position 0 below.
        val older = WatchProgress("https://animoa.net/anime/105/watch/1", "105", "강철 로봇 대전", "1화 기동", 30_000, 100_000, 1_000)
        val newer = WatchProgress("https://animoa.net/anime/101/watch/2", "101", "하늘의 검사", "2화", 60_000, 100_000, 2_000)
        // The home start pulls from the sync server, which keeps only what it holds.
        listOf(older, newer).forEach { db.watchProgressDao().upsert(it); SyncService.push(it) }
        val activity = launch()
        val row = activity.findViewById<View>(R.id.rowContinue)
        val list = activity.findViewById<RecyclerView>(R.id.rvContinue)
        // Both rows must appear before clicking, and the whole continue row becomes visible only
        // once it has items.
        waitUntil { row.visibility == View.VISIBLE && list.adapter!!.itemCount == 2 }

        // Outside manage mode, a click resumes the newer row in the player with its URL and label.
        activity.clickItem(R.id.rvContinue, 0)
        val intent = activity.nextStarted()
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(newer.watchUrl, intent.getStringExtra("watch_key"))
        assertEquals("2화", intent.getStringExtra("ep_title"))

        // Manage mode relabels the button and turns clicks into deletes. Position 1 is the older
        // row.
        activity.findViewById<Button>(R.id.btnManageContinue).performClick()
        assertEquals("완료", activity.findViewById<Button>(R.id.btnManageContinue).text)
        activity.clickItem(R.id.rvContinue, 1)
        waitUntil { list.adapter!!.itemCount == 1 }
        // A pull would bring the row back while the sync server still held it.
        waitUntil { runBlocking { SyncService.pull(db) && db.watchProgressDao().getByUrl(older.watchUrl) == null } }
        // Deleting the last remaining row hides the whole continue-watching row.
        activity.clickItem(R.id.rvContinue, 0)
        waitUntil { row.visibility == View.GONE }
    }

    @Test fun favoritesRowShowsStoredFavorites() = runBlocking {
        val activity = launch()
        val row = activity.findViewById<View>(R.id.rowFavorites)
        // The favorites row starts hidden. After an insert it appears without a relaunch, so the
        // home must react to changes in the favorites table.
        waitUntil { row.visibility == View.GONE }
        db.favoriteDao().insert(Favorite("105", "강철 로봇 대전", "https://image.animoa.net/uploads/posters/105.jpg", "https://animoa.net/anime/105"))
        waitUntil { row.visibility == View.VISIBLE }
        activity.clickItem(R.id.rvFavorites, 0)
        assertEquals("105", activity.nextStarted().getStringExtra("id"))
    }
}
