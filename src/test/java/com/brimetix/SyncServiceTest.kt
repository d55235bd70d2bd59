/*
 * Exercises SyncService against the app's Room database. push sends one row, pull brings the local
 * table in line with the server, and delete removes a row remotely. Both tests depend on tearDown,
 * which empties the server and drops the process-wide database instance, because neither is reset
 * between tests otherwise.
 */
package com.brimetix

import org.robolectric.RuntimeEnvironment
import com.brimetix.data.AppDatabase
import com.brimetix.data.WatchProgress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    /**
     * JUnit builds a new test object per test, so each test takes the instance created after the
     * previous tearDown's reset.
     */
    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
    private val dao = db.watchProgressDao()

    @After fun tearDown() {
        clearSyncServer()
        resetDatabase()
    }

    @Test fun pushPullAndDeleteRoundTrip() = runBlocking {
        val row = WatchProgress("https://animoa.net/anime/101/watch/1", "101", "하늘의 검사", "1화 출발", 60_000, 1_440_000, 1_000)
        assertTrue(SyncService.push(row))
        assertTrue(SyncService.pull(db))
        // WatchProgress is a data class, so this equality requires every field, updatedAt
        // included, to survive the push and pull.
        assertEquals(row, dao.getByUrl(row.watchUrl))
        assertTrue(SyncService.delete(row.watchUrl))
        assertTrue(SyncService.pull(db))
        assertNull(dao.getByUrl(row.watchUrl))
    }

    /**
     * Trace: for anime 101 the local updatedAt of 2000 beats the server's 1000, so the local row
     * stays. For 102 the server's 3000 beats the local 500, so the server row wins. Url 105 exists
     * only locally, so pull removes it.
     */
    @Test fun pullKeepsTheNewerRowAndDropsWhatTheServerLacks() = runBlocking {
        val older = WatchProgress("https://animoa.net/anime/101/watch/1", "101", "하늘의 검사", "1화", 10_000, 100_000, 1_000)
        val newer = older.copy(positionMs = 50_000, updatedAt = 2_000)
        val remoteNewer = WatchProgress("https://animoa.net/anime/102/watch/1", "102", "바다의 노래", "1화", 70_000, 100_000, 3_000)
        val localOnly = remoteNewer.copy(watchUrl = "https://animoa.net/anime/105/watch/1", animeId = "105")
        // These push results go unchecked, yet the assertions after pull rely on both pushes
        // having reached the server.
        SyncService.push(older)
        SyncService.push(remoteNewer)
        dao.upsert(newer)
        dao.upsert(remoteNewer.copy(positionMs = 1_000, updatedAt = 500))
        dao.upsert(localOnly)

        assertTrue(SyncService.pull(db))
        assertEquals(newer, dao.getByUrl(older.watchUrl))
        assertEquals(remoteNewer, dao.getByUrl(remoteNewer.watchUrl))
        assertNull(dao.getByUrl(localOnly.watchUrl))
    }
}
