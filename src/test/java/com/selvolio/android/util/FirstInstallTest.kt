/*
 * Checks what FirstInstall reports to the stub backend and what the first VPN connection does.
 * setUp starts the stub server and the test WorkManager. reports filters the requests BackendStub
 * has recorded down to this installation's udid, and await polls a condition for up to three
 * seconds. App startup may already have run FirstInstall, so tests first wait for its
 * FIRST_TIME_KEY flag, and clear preferences when they need a fresh run. The CA report test
 * installs the app's certificate into FakeCaStore and removes it in finally.
 */
package com.selvolio.android.util

import android.app.Application
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import com.selvolio.android.ui.MainActivity
import com.selvolio.android.view.CutoutView
import com.selvolio.stubs.BackendStub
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstInstallTest {
    private lateinit var app: Application
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Read on each use, because app is assigned only in setUp.
     */
    private val udid get() = Installation.getInstance(app).id()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        app = RuntimeEnvironment.getApplication()
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun await(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 3000
        // Polls every 20 ms. It returns the condition's final value instead of throwing, so
        // callers can assert it or ignore it.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return condition()
    }

    /**
     * Only requests carrying this installation's udid count, so other requests recorded by the
     * shared stub are ignored.
     */
    private fun reports(path: String) = BackendStub.reportsTo(path).filter { it.params["udid"] == udid }

    @Test
    fun installReportReachesBackendOnceWithTheAppUserAgent() {
        // The launch itself reported if the backend was up then; otherwise this start does.
        if (!await { prefs.getBoolean(FirstInstall.FIRST_TIME_KEY, false) }) FirstInstall(app).execute()
        // Either run must leave the first-time flag set.
        assertTrue(await { prefs.getBoolean(FirstInstall.FIRST_TIME_KEY, false) })
        // A run after the flag is set must send nothing more. The sleep gives a stray report time
        // to arrive before single() counts.
        FirstInstall(app).execute()
        Thread.sleep(300)

        val report = reports("/android-install").single()
        // The report's user agent must equal the VPN user agent from the app's resource provider.
        assertEquals(getResourceProvider(app).vpnInformation.userAgent, report.userAgent)
        assertEquals("7.2.1268", report.params["vn"])
        assertEquals(app.packageName, report.params["bundle_id"])
    }

    @Test
    fun caCertReportOnlyWithTheCertificateInstalled() {
        await { prefs.getBoolean(FirstInstall.FIRST_TIME_KEY, false) }
        // Clearing preferences removes the first-time flag, so the next execute takes the install
        // path again.
        prefs.edit().clear().commit()
        FirstInstall(app).execute()
        assertTrue(await { prefs.getBoolean(FirstInstall.FIRST_TIME_KEY, false) })
        // Without the certificate in the CA store, no ca-install report is sent.
        assertEquals(0, reports("/gen2/ca-install").size)

        prefs.edit().clear().commit()
        // Puts the app's own CA certificate into the store under the key store type that
        // FirstInstall looks up.
        FakeCaStore.install(CertificateManager.getInstance(app).certificate)
        try {
            FirstInstall(app).execute()
            // With the certificate present, exactly one ca-install report arrives.
            assertTrue(await { reports("/gen2/ca-install").size == 1 })
        } finally {
            FakeCaStore.uninstall()
        }
    }

    @Test
    fun firstConnectionMoreThanAnHourAfterInstallRunsNoIntro() {
        // Moves the install time back two hours, more than the hour in the test's name.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 2 * TimeUtils.ONE_HOUR
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.vpn_toggle_button).performClick()
        // Grants the VPN consent the toggle asked for.
        shadowOf(activity).nextStartedActivityForResult.let { shadowOf(activity).receiveResult(it.intent, android.app.Activity.RESULT_OK, null) }
        shadowOf(Looper.getMainLooper()).idle()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(Config.getInstance(app).isVpnOn)
        // No CutoutView is added to the content, which is what the test takes to mean that no
        // intro was shown.
        assertFalse((0 until content.childCount).any { content.getChildAt(it) is CutoutView })
        // A late first connection stores no first_vpn_connection entry.
        assertFalse(Config.getInstance(app).getSharedPreference(app).contains("first_vpn_connection"))
    }
}
