/*
 * Exercises the preference fragment of SettingsActivity under Robolectric. Each test calls a row's
 * click or change listener directly, then checks the activity it started, the dialog it showed, a
 * Config value or a component's enabled state. setUp starts the stub backend and the test
 * WorkManager, and binds the ACTION_BIND intent of SelvolioVpnService to a service built by
 * Robolectric, so the enable and pause switches have a service to reach. Some rows depend on build
 * type, strings or subscription state and are checked only for presence. The pause switch is run
 * through expiry by advancing ShadowSystemClock and releasing the one scheduled
 * PauseExpirationWorker.
 */
package com.selvolio.android.ui

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.Preference
import android.provider.Settings
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.view.preference.EnableVpnSwitch
import com.selvolio.android.view.preference.PauseVpnSwitch
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Robolectric hands back the registered binder only for an equal intent, so the action
        // must be set as the settings code binds with it.
        val bind = Intent(app, SelvolioVpnService::class.java).setAction(SelvolioVpnService.ACTION_BIND)
        // Builds a real service instance, whose onBind supplies the binder registered below.
        val service = Robolectric.setupService(SelvolioVpnService::class.java)
        // After this, bindService with the same intent connects to that service inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, SelvolioVpnService::class.java), service.onBind(bind)
        )
    }

    @Test
    fun wiredRowsDoTheirThing() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        // SettingsFragment is a platform fragment added in the content view, so it is found
        // through fragmentManager.
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val shadow = shadowOf(activity)
        // The non-null return type turns a missing row into an exception, so only rows expected to
        // exist go through this helper.
        fun pref(key: String): Preference = fragment.findPreference(key)
        // Fires a row's click listener and returns the next started activity. It returns null when
        // the click started nothing, as with share.
        fun click(key: String): Intent? {
            pref(key).let { it.onPreferenceClickListener.onPreferenceClick(it) }
            return shadow.nextStartedActivity
        }

        assertEquals(WebViewActivity::class.java.name, click("privacy")!!.component!!.className)
        assertEquals(InstallCaCertActivity::class.java.name, click("install_certs")!!.component!!.className)
        assertEquals(DownloadUpdateActivity::class.java.name, click(activity.getString(R.string.core_pref_download_update))!!.component!!.className)
        assertEquals(BlockWebAppChecklistActivity::class.java.name, click(activity.getString(R.string.core_pref_youtube_setup))!!.component!!.className)
        // The contact row opens an activity outside the app's own packages, matched here by
        // package prefix.
        assertTrue(click("contact")!!.component!!.className.startsWith("com.melvinia.beacon"))
        val email = click("email_support")!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The support email body carries Config's userId.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains(Config.getInstance(app).userId))
        click("share")
        // Sharing shows a dialog instead of starting an activity, so the test checks the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val icon = pref(activity.getString(R.string.core_pref_youtube_launcher_icon))
        // Calls the change listener as the framework would, with the new checked value.
        icon.onPreferenceChangeListener.onPreferenceChange(icon, true)
        // Switching the icon on enables the app's .Launcher component.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, app.packageName + ".Launcher"))
        )
        val push = pref(activity.getString(R.string.core_pref_allow_push_notifications))
        push.onPreferenceChangeListener.onPreferenceChange(push, false)
        assertFalse(Config.getInstance(app).allowPushNotifications)

        // Notification access: the row asks for it and goes once it is granted.
        val notificationKey = activity.getString(R.string.core_pref_block_vpn_notification)
        // Clicking the row starts the system notification-listener settings for a result.
        pref(notificationKey).let { it.onPreferenceClickListener.onPreferenceClick(it) }
        val request = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, request.intent.action)
        // The result arrives with code 0, so the row's removal depends on the access granted here
        // and not on the result code.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationPolicyAccessGranted(true)
        fragment.onActivityResult(request.requestCode, 0, null)
        // Once access is granted, the row is taken out of the screen.
        assertNull(fragment.findPreference(notificationKey))

        // The enable switch turns a running VPN off and the pause switch follows.
        Config.getInstance(app).write(app, "vpn_enabled", true)
        // Pausing and resuming makes the screen read Config again, so the switches reflect the VPN
        // that was just written as on.
        controller.pause().resume()
        val enable = pref(activity.getString(R.string.core_pref_enable)) as EnableVpnSwitch
        val pause = pref(activity.getString(R.string.core_pref_pause)) as PauseVpnSwitch
        // The pause switch is usable only while the VPN is enabled.
        assertTrue(enable.isChecked && pause.isEnabled)
        enable.onPreferenceChangeListener.onPreferenceChange(enable, false)
        assertFalse(Config.getInstance(app).isVpnOn)
        // Turning the VPN off also disables the pause switch.
        assertFalse(pause.isEnabled)

        // The intro row sets forceRunIntro and closes settings instead of starting an activity.
        click("intro_tutorial")
        assertTrue(Config.getInstance(app).forceRunIntro)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsLeaveByBuildAndState() {
        // The fragment reads state when it is built, so a second activity is built below once the
        // subscription has been written.
        val fragment = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        assertNull(fragment.findPreference("debug_category")) // not a debug build
        assertNull(fragment.findPreference("rate_our_app")) // ad-block strings
        // With no subscription expiration stored, the expiry row is removed.
        assertNull(fragment.findPreference(fragment.getString(R.string.core_pref_subscription_expiration)))
        assertNotNull(fragment.findPreference(fragment.getString(R.string.core_pref_youtube_launcher_icon)))
        // The account row shows the user id as its summary.
        assertEquals(Config.getInstance(app).userId, fragment.findPreference("account_id").summary)

        // An expiration one minute ahead counts as an active subscription, so a newly built
        // fragment keeps the expiry row.
        Config.getInstance(app).write(app, "subscription_expiration", System.currentTimeMillis() + 60_000L)
        val subscribed = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        assertNotNull(subscribed.findPreference(subscribed.getString(R.string.core_pref_subscription_expiration)))
    }

    @Test
    @RobolectricConfig(instrumentedPackages = ["com.selvolio.android.util.TimeUtils"]) // its clock follows ShadowSystemClock
    fun pauseSwitchShowsTheEndedPause() {
        Config.getInstance(app).write(app, "vpn_enabled", true)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val fragment = controller.get().fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val pause = fragment.findPreference(app.getString(R.string.core_pref_pause)) as PauseVpnSwitch
        // Turning pause on is expected to schedule exactly one PauseExpirationWorker, which
        // single() below relies on.
        pause.onPreferenceChangeListener.onPreferenceChange(pause, true)
        // Resuming refreshes the switch from the stored pause state.
        controller.pause().resume()
        assertTrue(pause.isChecked)
        // One hour and one second later, as seen through the instrumented TimeUtils clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3601))
        val work = WorkManager.getInstance(app).getWorkInfosByTag(PauseExpirationWorker::class.java.name).get().single()
        // Releases the worker's initial delay so it runs now, and the looper is then pumped once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        idleUntil { true }
        // When the resumed screen sees the ended pause, it unchecks the switch.
        assertFalse(pause.isChecked)
    }
}
