/*
 * Robolectric tests of the search, favorites and settings screens. Search is driven through
 * typing, the IME search action and the Enter key. Those tests check the debounce, the
 * result-count text, and that a superseded search never shows. Favorites checks the empty hint and
 * newest-first order, and settings checks the 10-second steps and that only Save writes the
 * preference. tearDown resets the shared database after each test.
 */
package com.brimetix

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.brimetix.data.AppDatabase
import com.brimetix.data.Favorite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Search, favorites and settings. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetDatabase()

    @Test fun searchDebouncesTypingAndSearchesOnAction() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.etSearch)
        val count = activity.findViewById<TextView>(R.id.tvResultCount)
        val results = activity.findViewById<RecyclerView>(R.id.recyclerSearch)

        input.setText("별")
        // Advancing the main looper by 400 ms still shows no count, so typing waits longer than
        // that before it searches.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, count.visibility)
        // The IME search action runs the search at once, without the debounce.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { count.visibility == View.VISIBLE }
        assertEquals("\"별\" 검색 결과 1개", count.text)

        // Typing alone searches once the debounce has passed.
        input.setText("하늘")
        waitUntil { count.text.toString() == "\"하늘\" 검색 결과 1개" }
        input.setText("  ")
        // Blank input followed by Enter leaves the previous count and results untouched.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(View.VISIBLE, count.visibility)
        assertEquals("\"하늘\" 검색 결과 1개", count.text)
        input.setText("로봇 대전")
        // The list diff runs off the main thread, so the card is awaited, not only the count.
        waitUntil { results.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvTitle)?.text.toString() == "강철 로봇 대전" }
        assertEquals("\"로봇 대전\" 검색 결과 1개", count.text)

        // The only result opens the detail screen with id 105.
        results.clickItem(0)
        assertEquals("105", shadowOf(activity).nextStartedActivity.getStringExtra("id"))

        // A search that a newer one replaces shows nothing, even if it answers last.
        val shown = mutableListOf<String>()
        // Every text the count ever shows is recorded, so a stale result for the first query is
        // caught even if it is overwritten at once.
        count.doAfterTextChanged { shown += it.toString() }
        // Two searches are started back to back, and only the second may ever reach the count.
        input.setText("별"); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        input.setText("하늘"); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { count.text.toString() == "\"하늘\" 검색 결과 1개" }
        assertTrue(shown.none { "별" in it })
    }

    @Test fun searchShowsTheCategoryHint() {
        val intent = android.content.Intent(app, SearchActivity::class.java).putExtra("category", "completed")
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        // The category extra picks the input hint.
        assertEquals("완결 애니 검색...", activity.findViewById<EditText>(R.id.etSearch).hint)
    }

    @Test fun favoritesGridNewestFirstOrEmptyHint() = runBlocking {
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.tvEmpty)
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // With no favorites stored, the empty hint shows first.
        waitUntil { empty.visibility == View.VISIBLE }
        val dao = AppDatabase.getInstance(app).favoriteDao()
        // addedAt 1 and 2 make 105 the newer entry. It must come first, so position 0 opens 105
        // with its page URL.
        dao.insert(Favorite("101", "하늘의 검사", "", "https://animoa.net/anime/101", addedAt = 1))
        dao.insert(Favorite("105", "강철 로봇 대전", "", "https://animoa.net/anime/105", addedAt = 2))
        // The test waits until both rows are bound and the grid has replaced the empty hint.
        waitUntil { grid.visibility == View.VISIBLE && grid.findViewHolderForAdapterPosition(1) != null }
        assertEquals(View.GONE, empty.visibility)
        grid.clickItem(0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("105", intent.getStringExtra("id"))
        assertEquals("https://animoa.net/anime/105", intent.getStringExtra("url"))
    }

    @Test fun settingsStepsByTenAndSavesOnlyOnSave() {
        val prefs = app.getSharedPreferences("aniflix_prefs", 0)
        prefs.edit().putInt("skip_intro_seconds", 10).commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val value = activity.findViewById<TextView>(R.id.tvSkipValue)
        assertEquals("10초", value.text)
        // Two minus presses from 10 stop at 0: the first reaches 0 and the second doesn't go below
        // it.
        repeat(2) { activity.findViewById<Button>(R.id.btnSkipMinus).performClick() }
        assertEquals("0초", value.text)
        // Three plus presses step 0 to 30, while the stored preference stays 10 until Save.
        repeat(3) { activity.findViewById<Button>(R.id.btnSkipPlus).performClick() }
        assertEquals("30초", value.text)
        assertEquals(10, prefs.getInt("skip_intro_seconds", 0))

        // Save writes 30, shows a toast and finishes the screen.
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(30, prefs.getInt("skip_intro_seconds", 0))
        assertEquals("저장됨", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // An edit followed by pause, stop and destroy without Save leaves the stored 30, so
        // leaving the screen discards changes.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        again.get().findViewById<Button>(R.id.btnSkipPlus).performClick()
        again.pause().stop().destroy()
        assertEquals(30, prefs.getInt("skip_intro_seconds", 0))
    }
}
