/*
 * Shared helpers for Robolectric tests. A polling loop drives the main looper while background
 * threads work, a list click waits for its item to be laid out, and two resets clear process-wide
 * state between tests.
 */
package com.brimetix

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.brimetix.data.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, its clock moving with real time, until [done] holds; the app's network and
 * database work runs on real threads.
 */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each round advances the looper clock 20 ms, matching the 20 ms sleep below, so delayed
        // posts fall due roughly on real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        // The timeout check comes after done(), so a condition met on the final round still
        // passes. Otherwise an IllegalStateException "timed out" is thrown.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Clicks the item at [position] once the list has laid it out. */
fun RecyclerView.clickItem(position: Int) {
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Each test starts from an empty database: the app keeps one instance for the whole process. */
fun resetDatabase() {
    // Reflection reaches the static singleton field. Closing the instance and nulling the field
    // makes the next getInstance open the database afresh.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Empties the sync stand-in, which keeps its rows for the whole test run. */
fun clearSyncServer() = runBlocking {
    val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
    // Pulling into a throwaway in-memory database is the way the server's rows get listed. first()
    // takes one snapshot of the flow, and each row in it is then deleted remotely.
    SyncService.pull(db)
    db.watchProgressDao().getRecentlyWatched().first().forEach { SyncService.delete(it.watchUrl) }
    db.close()
}
