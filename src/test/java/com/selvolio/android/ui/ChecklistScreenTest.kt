package com.selvolio.android.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ApplicationInfo
import com.selvolio.android.data.Config
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.util.youtube.BlockYoutubeChecklistPresenter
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
class ChecklistScreenTest {
    @Test
    fun launchIsEnabledOnceEveryStepIsDone() {
        val app = RuntimeEnvironment.getApplication()
        val youtube = PackageInfo().apply {
            packageName = BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE; enabled = true }
        }
        shadowOf(app.packageManager).installPackage(youtube)
        val url = "https://www.youtube.com/watch?v=abc"
        val intent = Intent(app, BlockWebAppChecklistActivity::class.java).putExtra(BlockWebAppChecklistActivity.ARG_URL, url)
        val controller = Robolectric.buildActivity(BlockWebAppChecklistActivity::class.java, intent).setup()
        val activity = controller.get()
        assertFalse(activity.buttonLaunchYouTube.isEnabled)

        Config.getInstance(app).write(app, "vpn_enabled", true)
        controller.pause().resume()
        assertFalse(activity.buttonLaunchYouTube.isEnabled) // the YouTube app is still enabled
        assertEquals(0.5f, activity.actionTurnOnVpn.alpha)

        shadowOf(app.packageManager).removePackage(BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE)
        controller.pause().resume()
        assertTrue(activity.buttonLaunchYouTube.isEnabled)
        activity.buttonLaunchYouTube.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebBrowserActivity::class.java.name, next.component!!.className)
        assertEquals(url, next.getStringExtra(WebBrowserActivity.EXTRA_URL))
    }
}
