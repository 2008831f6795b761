/*
 * Drives BlockWebAppChecklistActivity, whose launch button stays disabled until both steps are
 * done: the VPN is on and the YouTube app is no longer installed and enabled. The first test fakes
 * an installed YouTube package, sets the VPN flag in Config and then removes the package. After
 * each change it pauses and resumes the activity so the screen shows the new state, and it ends by
 * checking that launch opens WebBrowserActivity with the given URL. The second test starts with
 * VPN permission granted and no YouTube app, taps the VPN step and checks its mark, its fade and
 * the button.
 */
package com.selvolio.android.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ApplicationInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.airbnb.lottie.LottieTask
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
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ChecklistScreenTest {
    @Test
    fun launchIsEnabledOnceEveryStepIsDone() {
        val app = RuntimeEnvironment.getApplication()
        val youtube = PackageInfo().apply {
            packageName = BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE
            // An enabled ApplicationInfo makes YouTube count as installed and enabled, which keeps
            // the disable-YouTube step open.
            applicationInfo = ApplicationInfo().apply { packageName = BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE; enabled = true }
        }
        shadowOf(app.packageManager).installPackage(youtube)
        val url = "https://www.youtube.com/watch?v=abc"
        val intent = Intent(app, BlockWebAppChecklistActivity::class.java).putExtra(BlockWebAppChecklistActivity.ARG_URL, url)
        val controller = Robolectric.buildActivity(BlockWebAppChecklistActivity::class.java, intent).setup()
        val activity = controller.get()
        assertFalse(activity.buttonLaunchYouTube.isEnabled)

        Config.getInstance(app).write(app, "vpn_enabled", true)
        // The pause-resume cycle lets the screen pick up the new Config value.
        controller.pause().resume()
        assertFalse(activity.buttonLaunchYouTube.isEnabled) // the YouTube app is still enabled
        // Alpha 0.5 is how a finished step looks, as the second test's tap also shows.
        assertEquals(0.5f, activity.actionTurnOnVpn.alpha)

        shadowOf(app.packageManager).removePackage(BlockYoutubeChecklistPresenter.YOUTUBE_PACKAGE)
        controller.pause().resume()
        assertTrue(activity.buttonLaunchYouTube.isEnabled)
        activity.buttonLaunchYouTube.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebBrowserActivity::class.java.name, next.component!!.className)
        assertEquals(url, next.getStringExtra(WebBrowserActivity.EXTRA_URL))
    }

    @Test
    fun tappingTheVpnStepMarksItDoneAndEnablesLaunch() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ShadowVpnService.setPrepareResult(null) // VPN permission granted; the YouTube app is not installed
        LottieTask.EXECUTOR = Executor { it.run() } // marks' animation loads on the test's thread
        val activity = Robolectric.buildActivity(BlockWebAppChecklistActivity::class.java).setup().get()
        // The VPN mark starts unplayed, while the YouTube mark is complete because no YouTube
        // package is installed.
        assertEquals(0f, activity.animTurnOnVpn.progress)
        assertEquals(1f, activity.animDisableYoutube.progress, 0.04f) // Lottie stops on the last whole frame
        assertFalse(activity.buttonLaunchYouTube.isEnabled)

        // With prepare returning null, one tap completes the VPN step: its mark plays to the end,
        // it fades to 0.5 and, with both steps done, launch becomes enabled.
        activity.actionTurnOnVpn.performClick()
        assertEquals(1f, activity.animTurnOnVpn.progress, 0.04f)
        assertEquals(0.5f, activity.actionTurnOnVpn.alpha)
        assertTrue(activity.buttonLaunchYouTube.isEnabled)
    }
}
