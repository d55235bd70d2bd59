package com.brimetix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() = resetDatabase()

    @Test fun homeRowsFillFromContentServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rvNew = activity.findViewById<RecyclerView>(R.id.rvNew)
        waitUntil { (rvNew.adapter?.itemCount ?: 0) > 0 }
        // 101, 102, 103 are kept; id 0 and the blank title are skipped.
        assertEquals(3, rvNew.adapter!!.itemCount)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvPopular).adapter!!.itemCount)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvCompleted).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.heroContainer).visibility)
    }
}
