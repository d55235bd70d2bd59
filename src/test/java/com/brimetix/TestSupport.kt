package com.brimetix

import android.os.Looper
import com.brimetix.data.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; the app's network and database work runs on real threads. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Each test starts from an empty database: the app keeps one instance for the whole process. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
