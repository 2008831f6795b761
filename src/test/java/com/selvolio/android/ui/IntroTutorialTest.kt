package com.selvolio.android.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.data.Config
import com.selvolio.android.view.CutoutView
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        fun cutouts() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CutoutView>()

        repeat(5) {
            assertEquals(1, cutouts().size)
            val now = SystemClock.uptimeMillis()
            cutouts()[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertEquals(0, cutouts().size)
        assertFalse(Config.getInstance(app).forceRunIntro)
    }
}
