/*
 * Checks the app database in two ways. Rows written through the singleton must survive closing and
 * reopening it. A hand-built version 1 file must be migrated to the current schema with its rows
 * kept. Each test ends by resetting the singleton so the next test opens the database anew.
 */
package com.brimetix.data

import android.database.sqlite.SQLiteDatabase
import com.brimetix.resetDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetDatabase()

    @Test fun rowsPersistAcrossRestarts() = runBlocking {
        val progress = WatchProgress("https://animoa.net/anime/101/watch/1", "101", "하늘의 검사", "1화 출발", 5_000, 60_000)
        AppDatabase.getInstance(app).run {
            favoriteDao().insert(Favorite("101", "하늘의 검사", "p.jpg", "https://animoa.net/anime/101"))
            watchProgressDao().upsert(progress)
        }
        // Closing and clearing the singleton acts like a process restart, so the next getInstance
        // must read these rows back from disk.
        resetDatabase()
        val db = AppDatabase.getInstance(app)
        assertTrue(db.favoriteDao().exists("101"))
        assertEquals(progress, db.watchProgressDao().getByUrl(progress.watchUrl))
    }

    @Test fun versionOneIsMigratedWithItsRows() = runBlocking {
        // The file is written at the app's own database path before getInstance runs, so opening
        // it there triggers the upgrade from version 1. The parent directory may not exist yet,
        // hence mkdirs.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("brimetix.db").apply { parentFile!!.mkdirs() }, null).use { v1 ->
            v1.execSQL("CREATE TABLE favorites (animeId TEXT NOT NULL, title TEXT NOT NULL, posterUrl TEXT NOT NULL, animeUrl TEXT NOT NULL, addedAt INTEGER NOT NULL, PRIMARY KEY(animeId))")
            // Version 1's watch_progress lacks the column behind WatchProgress's third field.
            v1.execSQL("CREATE TABLE watch_progress (watchUrl TEXT NOT NULL, animeId TEXT NOT NULL, episodeLabel TEXT NOT NULL, positionMs INTEGER NOT NULL, durationMs INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(watchUrl))")
            v1.execSQL("INSERT INTO favorites VALUES ('105', '강철 로봇 대전', 'p.jpg', 'u', 7)")
            v1.execSQL("INSERT INTO watch_progress VALUES ('https://animoa.net/anime/105/watch/2', '105', '2화 반격', 30000, 90000, 9)")
            // Setting version writes SQLite's user_version, which is the schema version Room
            // compares when it opens the file.
            v1.version = 1
        }
        val db = AppDatabase.getInstance(app)
        assertEquals(listOf("105"), db.favoriteDao().getAll().first().map { it.animeId })
        // The migrated row gets an empty string for the third field, while every other value is
        // carried over unchanged.
        assertEquals(WatchProgress("https://animoa.net/anime/105/watch/2", "105", "", "2화 반격", 30_000, 90_000, 9),
            db.watchProgressDao().getByUrl("https://animoa.net/anime/105/watch/2"))
    }
}
