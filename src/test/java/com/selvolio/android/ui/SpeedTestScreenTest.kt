/*
 * Checks that SpeedTestActivity starts with an empty results list. After start is pressed, it
 * should measure every stored region, list one timed result per region, treat the first listed
 * result as fastest and enable its button again.
 */
package com.selvolio.android.ui

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.selvolio.android.R
import com.selvolio.android.adapter.RegionAdapter
import com.selvolio.android.data.db.Region
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeedTestScreenTest {
    @Test
    fun startMeasuresEveryRegionAndListsThem() {
        StubServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        // Two regions are stored before the activity is built, so exactly two results are
        // expected.
        Region.saveAll(app, listOf(Region("us", "US East", "us.example.com"), Region("de", "Germany", "de.example.com")))
        val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.speed_test_results)
        assertEquals(0, list.adapter!!.itemCount)

        activity.findViewById<Button>(R.id.speed_test_button).performClick()
        // Results arrive after the click, so the looper is pumped until both rows are listed.
        idleUntil { list.adapter!!.itemCount == 2 }
        val results = (list.adapter as RegionAdapter).results
        // The names are compared as a set because the list order is not the order in which the
        // regions were stored.
        assertEquals(setOf("US East", "Germany"), results.map { it.region.name }.toSet())
        // Every listed region must have a measured time, not a missing one.
        assertTrue(results.all { it.millis != null })
        // The presenter's fastest region is expected to head the list.
        assertEquals(results[0].region, activity.presenter.fastest)
        assertTrue(activity.findViewById<Button>(R.id.speed_test_button).isEnabled)
    }
}
