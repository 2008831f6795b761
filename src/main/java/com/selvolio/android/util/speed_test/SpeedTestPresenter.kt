/*
 * Runs the speed test in two background steps. startTest disables the button and asks
 * RegionProvider for regions on a new thread. onReady then times each region one after another on
 * another thread, sorts the results and posts them to the UI thread. show, which onError also
 * reaches with an empty list, stores the fastest reachable region, fills the RecyclerView and
 * re-enables the button.
 */
package com.selvolio.android.util.speed_test

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.selvolio.android.R
import com.selvolio.android.adapter.RegionAdapter
import com.selvolio.android.data.db.Region
import com.selvolio.android.ui.SpeedTestActivity
import com.selvolio.android.util.RegionProvider
import com.selvolio.android.util.api.RemoteServer
import com.selvolio.android.util.logging.AnalyticsHelper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Measures the response time of every VPN region's server and lists the regions fastest first;
 * unreachable regions come last.
 */
class SpeedTestPresenter(private val activity: SpeedTestActivity) : RegionProvider.ReadyCallback {

    class Result(val region: Region, val millis: Long?)

    val startButton: Button by lazy { activity.findViewById<Button>(R.id.speed_test_button) }
    val speedTestResults: RecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.speed_test_results) }

    /** The fastest region of the last test, or null before a test has finished. */
    var fastest: Region? = null
        private set

    fun startTest() {
        startButton.isEnabled = false
        startButton.setText(R.string.speed_test_running)
        Thread { RegionProvider(activity, this).findRegions() }.start()
    }

    override fun onReady(regions: List<Region>) {
        Thread {
            val results = regions.map { Result(it, measure(it)) }
                .sortedWith(compareBy<Result, Long?>(nullsLast()) { it.millis })
            activity.runOnUiThread { show(results) }
        }.start()
    }

    override fun onError(e: Exception) {
        activity.runOnUiThread { show(emptyList()) }
    }

    private fun show(results: List<Result>) {
        // Null when no region answered, in which case no analytics event is logged.
        fastest = results.firstOrNull { it.millis != null }?.region
        fastest?.let { AnalyticsHelper.finishSpeedTest(activity, it.name) }
        speedTestResults.adapter = RegionAdapter(activity, this, results)
        startButton.isEnabled = true
        startButton.setText(R.string.start_speed_test)
    }

    private fun measure(region: Region): Long? = try {
        val start = System.nanoTime()
        // RemoteServer.url may point the request at the configured server. The timing spans
        // connection setup and reading the status, each phase bounded by 5 seconds.
        val connection = URL(RemoteServer.url("https://${region.host}/generate_204")).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val code = connection.responseCode
        connection.disconnect()
        // Only 2xx and 3xx codes count, converted from nanoseconds to whole milliseconds; for
        // example, 84,500,000 ns gives 84.
        if (code in 200..399) (System.nanoTime() - start) / 1_000_000 else null
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val TIMEOUT_MS = 5000
    }
}
