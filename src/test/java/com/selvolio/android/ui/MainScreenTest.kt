/*
 * Drives MainActivity under Robolectric and checks the main screen's cards, its quick-launch grid,
 * the VPN toggle, pausing and leaving for other screens. Each test builds a fresh activity after
 * setUp has started the stub backend and put WorkManager's test implementation in place, so the
 * work the screen schedules can be queried and released by hand. Loading that happens after setup
 * is waited out with idleUntil, which pumps the main looper. Pause expiry is simulated by
 * advancing ShadowSystemClock and then marking the delay of the single scheduled
 * PauseExpirationWorker as met. pausedMainScreen and pauseWork are shared by the pause tests.
 */
package com.selvolio.android.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.data.db.QuickLaunch
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.util.DynamicShortcutUtils
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import com.selvolio.android.ui.quick_launch.EditQuickLaunchTargetsActivity
import com.selvolio.android.view.GridableLinearLayout
import com.selvolio.android.view.QuickLaunchTarget
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Started before any activity is built, so requests made during activity setup have a
        // server to answer them.
        StubServer.ensureStarted()
        // Must run before an activity schedules anything. It lets pauseWork query work by tag, and
        // lets the test driver release delayed work that would otherwise never run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun cardsAreFilledAndQuickLaunchTargetsLaunch() {
        // setup() runs create, start, postCreate, resume and visible, so the layout is inflated
        // before the grid is looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<GridableLinearLayout>(R.id.quick_launch_grid)
        // Re-reads the grid on each call and flattens its rows into one list. Each row is a
        // ViewGroup of QuickLaunchTarget views. The grid is filled after setup, so a list taken
        // once would stay empty.
        val targets = {
            (0 until grid.childCount).flatMap { row ->
                val r = grid.getChildAt(row) as ViewGroup
                (0 until r.childCount).map { r.getChildAt(it) as QuickLaunchTarget }
            }
        }
        // Pumps the looper until at least one target exists. idleUntil throws if that takes longer
        // than its timeout.
        idleUntil { targets().isNotEmpty() }
        // The default targets in order. Index 0 and index 5 are the not-installed cases used
        // below.
        assertEquals(listOf("YouTube", "Instagram", "Facebook", "Twitter", "Reddit", "Browser"), targets().map { it.target.name })
        // The six targets fill exactly two row views.
        assertEquals(2, grid.childCount)
        // Setup is incomplete while the VPN is off: the card offers the checklist.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup_apps_view).visibility)
        // The launch card stays hidden while the checklist card shows.
        // turningTheVpnOnShowsTheWebAppLaunchers checks the reverse.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launch_app_view).visibility)

        // nextStartedActivity consumes recorded starts one at a time, so each click below is
        // followed by exactly one read.
        val shadow = shadowOf(activity)
        // An installed app: the VPN connects, then the app opens.
        QuickLaunchTarget(activity, QuickLaunch(app.packageName, "Self", "", null)).performClick()
        // The test app's own package is installed, so the click turns the VPN on and starts that
        // package's launch activity, which is MainActivity.
        assertTrue(Config.getInstance(app).isVpnOn)
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Not installed: the fallback URL, else the store page.
        targets()[0].performClick()
        // The first target's package is not installed under Robolectric, so its fallback URL is
        // opened instead.
        assertEquals("https://m.youtube.com", shadow.nextStartedActivity.dataString)
        targets()[5].performClick()
        // The last target is expected to go to the store page for its package.
        assertEquals("market://details?id=com.android.chrome", shadow.nextStartedActivity.dataString)
        // A device with no app store: the tap leaves the main screen as it is.
        shadowOf(app).checkActivities(true)
        // No assertion follows: the test passes as long as the click handles the failed start
        // without throwing.
        targets()[5].performClick()

        activity.findViewById<View>(R.id.edit_button).performClick()
        // The editor is started for a result, so it is read from the result queue rather than from
        // nextStartedActivity.
        val edit = shadow.nextStartedActivityForResult
        assertEquals(3, edit.requestCode)
        assertEquals(EditQuickLaunchTargetsActivity::class.java.name, edit.intent.component!!.className)
        // The activity records that it left for the quick-launch editor.
        assertTrue(activity.returningFromEditingQuickLaunch)
    }

    @Test
    fun launcherShortcutLinkTurnsTheVpnOn() {
        // Setting the shortcut URI as intent data sends this start down the turn-the-VPN-on path
        // instead of the plain screen.
        val intent = Intent(app, MainActivity::class.java).setData(android.net.Uri.parse(DynamicShortcutUtils.START_VPN_URI))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The VPN permission is asked first; once granted the VPN connects.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The started activity is the system VPN consent request, identified by VpnConnector's
        // request code.
        assertEquals(VpnConnector.REQUEST_VPN_PERMISSION, request.requestCode)
        // Simulates the user granting consent: RESULT_OK is delivered with the same request code.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertTrue(Config.getInstance(app).isVpnOn)
        // A condition of true pumps the main looper exactly once, which runs the posted update of
        // the state text.
        idleUntil { true }
        assertEquals(app.getString(R.string.vpn_on), activity.findViewById<android.widget.TextView>(R.id.vpn_state_text).text)
    }

    @Test
    fun pauseShortcutPausesAndTheMainScreenResumes() {
        // Writes the enabled flag directly, so the pause shortcut has a running VPN to pause
        // without the consent flow.
        Config.getInstance(app).write(app, "vpn_enabled", true)
        // PauseVpnActivity pauses the VPN and finishes during setup, without staying on screen.
        assertTrue(Robolectric.buildActivity(PauseVpnActivity::class.java).setup().get().isFinishing)
        assertTrue(VpnPauseExpirationCheck.isPaused(app))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = activity.findViewById<android.widget.TextView>(R.id.vpn_state_text)
        // A MainActivity built after the pause shows the paused state from what was stored.
        assertEquals(app.getString(R.string.vpn_paused), state.text)
        // While the VPN is paused, this button resumes it.
        activity.findViewById<View>(R.id.pause_button).performClick()
        assertFalse(VpnPauseExpirationCheck.isPaused(app))
        assertEquals(app.getString(R.string.vpn_on), state.text)
    }

    @Test
    fun leavingForSettingsAndReturningKeepsTheMainScreen() {
        // The controller is kept so that the same activity instance can later be paused, stopped,
        // restarted and resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val grid = activity.findViewById<GridableLinearLayout>(R.id.quick_launch_grid)
        // Waits for the grid, so the load started at setup finishes before the activity is
        // stopped.
        idleUntil { grid.childCount > 0 }
        activity.findViewById<View>(R.id.settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Leaving for settings and coming back to the same instance, as the back stack would.
        controller.pause().stop()
        controller.restart().resume()
        // The VPN was never turned on, so after the restart the text still reads off.
        assertEquals(app.getString(R.string.vpn_off), activity.findViewById<android.widget.TextView>(R.id.vpn_state_text).text)
    }

    /**
     * Starts from an enabled VPN and pauses it from the main screen. The callers expect this click
     * to schedule exactly one PauseExpirationWorker.
     */
    private fun pausedMainScreen(): MainActivity {
        Config.getInstance(app).write(app, "vpn_enabled", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.pause_button).performClick()
        assertEquals(app.getString(R.string.vpn_paused), activity.findViewById<TextView>(R.id.vpn_state_text).text)
        return activity
    }

    /**
     * Work infos tagged with the worker's class name, read synchronously from the test WorkManager
     * through get().
     */
    private fun pauseWork() = WorkManager.getInstance(app).getWorkInfosByTag(PauseExpirationWorker::class.java.name).get()

    @Test
    @RobolectricConfig(instrumentedPackages = ["com.selvolio.android.util.TimeUtils"]) // its clock follows ShadowSystemClock
    fun anExpiredPauseShowsTheVpnOnWithPause() {
        val activity = pausedMainScreen()
        // 3601 seconds is one hour and one second; the instrumented TimeUtils sees this advanced
        // clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3601))
        // The test WorkManager does not run delayed work by itself. Marking the initial delay as
        // met lets the one pause worker run now. single() fails if there is no such worker or more
        // than one.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(pauseWork().single().id)
        idleUntil { true }
        assertEquals(app.getString(R.string.vpn_on), activity.findViewById<TextView>(R.id.vpn_state_text).text)
        // Once the pause has ended, the button shows the pause label again instead of resume.
        assertEquals(app.getString(R.string.pause), activity.findViewById<TextView>(R.id.pause_button).text)
    }

    @Test
    fun turningOffDuringAPauseLeavesTheVpnOffWithNoExpiryWork() {
        val activity = pausedMainScreen()
        // Turns the VPN off while it is paused.
        activity.findViewById<View>(R.id.vpn_toggle_button).performClick()
        assertEquals(app.getString(R.string.vpn_off), activity.findViewById<TextView>(R.id.vpn_state_text).text)
        // Any expiry work left by the pause must be done. isFinished counts succeeded, failed and
        // cancelled alike.
        assertTrue(pauseWork().all { it.state.isFinished })
    }

    @Test
    fun turningTheVpnOnShowsTheWebAppLaunchers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup_apps_view).visibility)
        activity.findViewById<View>(R.id.vpn_toggle_button).performClick()
        // No VPN consent exists yet, so the toggle first asks for it, and the request is answered
        // with RESULT_OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        idleUntil { true }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launch_app_view).visibility)
        // Once the VPN is on, the launchers replace the setup checklist.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup_apps_view).visibility)
    }
}
