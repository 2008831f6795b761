/*
 * Tests the per-site launcher activities and WebBrowserActivity. forward starts a launcher from a
 * bare host activity, rebuilds the launcher from the recorded intent, checks that it finishes at
 * once, and returns the intent it passed on. With the VPN flag on, each launcher should forward to
 * WebBrowserActivity with its DEFAULT_URL. Without the flag, it should forward to
 * BlockWebAppChecklistActivity, carrying a URL only when the launcher was given a link. A further
 * test checks that the browser's URL listener is called on resume but not after destroy.
 */
package com.selvolio.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.ui.web_app_launcher.types.FacebookActivity
import com.selvolio.android.ui.web_app_launcher.types.InstagramActivity
import com.selvolio.android.ui.web_app_launcher.types.RedditActivity
import com.selvolio.android.ui.web_app_launcher.types.TwitterActivity
import com.selvolio.android.ui.web_app_launcher.types.YoutubeActivity
import com.selvolio.android.view.HtmlFiveWebView
import java.time.Duration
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
class WebAppLauncherTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the launcher that [start] opens and returns what it forwards to. */
    private fun forward(start: (Context) -> Unit): Intent {
        // A bare Activity gives start a real context, and Robolectric records what is started from
        // it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val launcher = Robolectric.buildActivity(type, intent).setup().get()
        // Each launcher only forwards and finishes during setup.
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity
    }

    @Test
    fun launchersOpenTheBrowserOnceLaunchIsEnabled() {
        // Marks the VPN on, the state in which launchers are expected to open the browser.
        Config.getInstance(app).write(app, "vpn_enabled", true)
        val starts = listOf<Pair<(Context) -> Unit, String>>(
            { c: Context -> YoutubeActivity.start(c) } to YoutubeActivity.DEFAULT_URL,
            { c: Context -> InstagramActivity.start(c) } to InstagramActivity.DEFAULT_URL,
            { c: Context -> FacebookActivity.start(c) } to FacebookActivity.DEFAULT_URL,
            { c: Context -> TwitterActivity.start(c) } to TwitterActivity.DEFAULT_URL,
            { c: Context -> RedditActivity.start(c) } to RedditActivity.DEFAULT_URL
        )
        starts.forEach { (start, url) ->
            val next = forward(start)
            assertEquals(WebBrowserActivity::class.java.name, next.component!!.className)
            assertEquals(url, next.getStringExtra(WebBrowserActivity.EXTRA_URL))
        }
    }

    @Test
    fun theBrowserReportsUrlChangesOnlyWhileShown() {
        val intent = Intent(app, WebBrowserActivity::class.java).putExtra(WebBrowserActivity.EXTRA_URL, YoutubeActivity.DEFAULT_URL)
        val browser = Robolectric.buildActivity(WebBrowserActivity::class.java, intent).setup()
        val webView = browser.get().findViewById<HtmlFiveWebView>(R.id.web_view)
        val seen = mutableListOf<String>()
        webView.onUrlChangedListener = object : HtmlFiveWebView.OnUrlChangedListener {
            override fun onUrlChanged(newUrl: String) { seen.add(newUrl) }
            override fun onFilePickerSelected() {}
        }
        // The listener is attached after setup, so the single URL it sees is reported during this
        // restart and resume.
        browser.pause().stop()
        browser.restart().resume()
        // idleFor also moves the looper clock forward one second, running the posts delayed within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(YoutubeActivity.DEFAULT_URL), seen)

        // After destroy, loading another URL must not reach the listener, so the list stays the
        // same.
        browser.pause().stop().destroy()
        webView.loadUrl(RedditActivity.DEFAULT_URL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(YoutubeActivity.DEFAULT_URL), seen)
    }

    @Test
    fun otherwiseTheChecklistGetsOnlyALinkOrExtra() {
        // No VPN flag is written in this test, so the launcher forwards to the checklist with no
        // URL extra.
        val plain = forward { YoutubeActivity.start(it) }
        assertEquals(BlockWebAppChecklistActivity::class.java.name, plain.component!!.className)
        assertFalse(plain.hasExtra(BlockWebAppChecklistActivity.ARG_URL))

        val link = "https://www.youtube.com/watch?v=abc"
        // Starts the launcher with a link as its intent data rather than through start.
        val linked = forward { it.startActivity(Intent(it, YoutubeActivity::class.java).setData(Uri.parse(link))) }
        // The link is passed on unchanged in ARG_URL.
        assertEquals(link, linked.getStringExtra(BlockWebAppChecklistActivity.ARG_URL))
    }
}
