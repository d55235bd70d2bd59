/*
 * Renders the home screen under Robolectric with native graphics on a large square mdpi window and
 * saves it as a PNG. The test drives MainActivity through its lifecycle. It polls with waitUntil
 * until the hero image and at least one poster in each of the three rows have drawables, waits a
 * short fixed pause, and then draws the decor view into a bitmap.
 */
package com.brimetix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: launches MainActivity, lets the home screen load and saves a PNG of its window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h1280dp-mdpi")
class Start {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val hero = activity.findViewById<ImageView>(R.id.ivHero)
        val rows = listOf(R.id.rvNew, R.id.rvPopular, R.id.rvCompleted).map { activity.findViewById<RecyclerView>(it) }
        // The 30 second limit is double waitUntil's default because images arrive from real
        // network threads.
        waitUntil(30_000) {
            hero.drawable != null && rows.all { row ->
                (0 until row.childCount).any { row.getChildAt(it).findViewById<ImageView>(R.id.ivPoster).drawable != null }
            }
        }
        // The other posters arrive over the same connection a moment later.
        val settled = System.currentTimeMillis() + 1_500
        // Polling through waitUntil keeps idling the main looper during the pause, so posters
        // delivered now are bound before the capture.
        waitUntil { System.currentTimeMillis() > settled }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory of the test JVM.
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("home screen: $file")
    }
}
