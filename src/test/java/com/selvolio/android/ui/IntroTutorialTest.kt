/*
 * Checks the intro overlays that MainActivity adds as CutoutView children of the content frame.
 * One test forces the intro through Config's force_run_intro, taps through five cutouts, each
 * replacing the one before, and checks that the flag is cleared afterwards. The other sets the
 * app's first install time to now and turns the VPN on through the permission result. Then, for
 * each of five views, it draws the current cutout, checks that the view's area is see-through and
 * that its MaterialTooltip fits the content width, and taps on. Each tap is followed by 400 ms of
 * main-looper time.
 */
package com.selvolio.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.view.CutoutView
import com.selvolio.android.view.MaterialTooltip
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroTutorialTest {
    @Test
    fun introRequestedFromSettingsWalksItsFiveCutouts() {
        StubServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Config.getInstance(app).write(app, "force_run_intro", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Cutouts are direct children of the content frame, so this list holds the overlays
        // currently on screen.
        fun cutouts() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CutoutView>()

        repeat(5) {
            assertEquals(1, cutouts().size)
            val now = SystemClock.uptimeMillis()
            cutouts()[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            // Running 400 ms of main-looper time lets the tap's posted and delayed work finish
            // before the next cutout is counted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertEquals(0, cutouts().size)
        assertFalse(Config.getInstance(app).forceRunIntro)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun firstConnectionIntroUncoversEachStepsView() {
        StubServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Setting firstInstallTime to now marks the app as newly installed for this run.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        activity.findViewById<View>(R.id.vpn_toggle_button).performClick()
        controller.pause() // the VPN permission dialog covers the screen
        // The VPN permission request is answered with RESULT_OK, as a user accepting the dialog
        // would.
        shadowOf(activity).nextStartedActivityForResult.let { shadowOf(activity).receiveResult(it.intent, android.app.Activity.RESULT_OK, null) }
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()

        for (id in listOf(R.id.vpn_toggle_button, R.id.gamification_text, R.id.share_button, R.id.help_button, R.id.settings_button)) {
            // single fails unless exactly one cutout is showing for this step.
            val cutout = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CutoutView>().single()
            val shot = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
            // The cutout is drawn alone into a bitmap the size of the content, so a transparent
            // pixel means the view underneath shows through.
            cutout.draw(Canvas(shot))
            val view = activity.findViewById<View>(id)
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val origin = IntArray(2).also { content.getLocationInWindow(it) }
            // The view's bounds become pixel ranges relative to the content; for example, a view
            // at window x 100 with content at x 0 and width 50 covers xs 100 until 150.
            val xs = at[0] - origin[0] until at[0] - origin[0] + view.width
            val ys = at[1] - origin[1] until at[1] - origin[1] + view.height
            fun open(x: Int, y: Int) = Color.alpha(shot.getPixel(x, y)) == 0
            assertTrue(open((xs.first + xs.last) / 2, (ys.first + ys.last) / 2))
            // More than half of the view's pixels must be transparent: for a 100x40 view, over
            // 2000 of its 4000 pixels.
            assertTrue(xs.sumOf { x -> ys.count { y -> open(x, y) } } * 2 > view.width * view.height)
            val tooltip = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaterialTooltip>().single()
            // The tooltip must lie wholly inside the content horizontally.
            assertTrue(tooltip.x >= 0 && tooltip.x + tooltip.width <= content.width)
            val now = SystemClock.uptimeMillis()
            // A down event at (1,1) on the cutout moves the intro to its next step.
            cutout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertEquals(0, (0 until content.childCount).count { content.getChildAt(it) is CutoutView })
    }
}
