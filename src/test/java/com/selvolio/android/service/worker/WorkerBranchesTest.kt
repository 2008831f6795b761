/*
 * Runs single workers directly through TestListenableWorkerBuilder, calling doWork on the test
 * thread so that each branch can be set up and checked without scheduling. Shared state changed by
 * a test is put back in finally blocks or by its own later steps: the backend's APK list, the fake
 * CA store, the remote-server system property and the pause job. The tests cover the build
 * threshold for the update notice, the certificate reminder's deduplication and certificate check,
 * and the watchdog's choices when switched off, paused, without a network, up and failing its
 * probe. They also cover the delay computed for pause expiry.
 */
package com.selvolio.android.service.worker

import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.data.Config
import com.selvolio.android.service.FirebasePushService
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.util.CertificateManager
import com.selvolio.android.util.FakeCaStore
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.api.RemoteServer
import com.selvolio.android.util.notification.CaCertNotifier
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import com.selvolio.stubs.BackendStub
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WorkerBranchesTest {
    private lateinit var app: Application
    /**
     * A getter, so Config.getInstance is asked only after setUp has assigned app.
     */
    private val config get() = Config.getInstance(app)

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The launch's own runs of the periodic workers have posted theirs already.
        app.getSystemService(NotificationManager::class.java)?.cancelAll()
    }

    /**
     * Builds the worker for the app and calls doWork synchronously; the returned Result is ignored
     * and the tests check side effects instead.
     */
    private fun <W : Worker> work(type: Class<W>) = TestListenableWorkerBuilder.from(app, type).build().doWork()
    private fun notified(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id) != null
    /**
     * Lists every job tagged with PauseExpirationWorker's class name, cancelled ones included,
     * which the last assertion depends on.
     */
    private fun pauseWork() = WorkManager.getInstance(app).getWorkInfosByTag(PauseExpirationWorker::class.java.name).get()

    @Test
    fun updateNotificationOnlyForNewestBuildAbove1268() {
        // Copied before clearing and restored in finally, so other tests see the backend's usual
        // APKs even when an assertion fails.
        val held = LinkedHashMap(BackendStub.apks)
        try {
            BackendStub.apks.clear()
            BackendStub.apks["Adblock-Mobile-7.2.1268-release.apk"] = ByteArray(1)
            work(UpdateAvailableWorker::class.java)
            assertFalse(notified(FirebasePushService.UPDATE_NOTIFICATION_ID))

            BackendStub.apks.clear()
            // With 1269 listed next to 1268 a notice is posted, while 1268 alone posted none.
            BackendStub.apks["Adblock-Mobile-7.2.1269-release.apk"] = ByteArray(1)
            BackendStub.apks["Adblock-Mobile-7.2.1268-release.apk"] = ByteArray(1)
            work(UpdateAvailableWorker::class.java)
            assertTrue(notified(FirebasePushService.UPDATE_NOTIFICATION_ID))
        } finally {
            BackendStub.apks.clear()
            BackendStub.apks.putAll(held)
        }
    }

    @Test
    fun certReminderScheduledOnceAndPostedOnlyWithoutCertificate() {
        CaCertInstallationWorker.schedule(app)
        // A second schedule call still leaves one tagged job, so repeated scheduling doesn't stack
        // reminders.
        CaCertInstallationWorker.schedule(app)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(CaCertInstallationWorker::class.java.name).get().size)

        // With the app's own certificate in the fake store the reminder stays silent; uninstalling
        // in finally keeps the later step and other tests free of it.
        FakeCaStore.install(CertificateManager.getInstance(app).certificate)
        try {
            work(CaCertInstallationWorker::class.java)
            assertFalse(notified(CaCertNotifier.NOTIFICATION_ID))
        } finally {
            FakeCaStore.uninstall()
        }
        // With the certificate gone, the same worker posts the reminder.
        work(CaCertInstallationWorker::class.java)
        assertTrue(notified(CaCertNotifier.NOTIFICATION_ID))
    }

    @Test
    fun watchdogRestartsOnlyAMissingOrCutOffVpn() {
        // Clears the recorded service starts, runs the watchdog once and reports whether it
        // started SelvolioVpnService with ACTION_CONNECT.
        fun restarts(): Boolean {
            shadowOf(app).clearStartedServices()
            work(VpnWatchdogWorker::class.java)
            return shadowOf(app).peekNextStartedService()?.action == SelvolioVpnService.ACTION_CONNECT
        }
        assertFalse(restarts()) // switched off
        // Each write moves the watchdog to the next branch: enabled, then paused for 60 more
        // seconds, then pause_expiration 0, which leaves it unpaused.
        config.write(app, "vpn_enabled", true)
        config.write(app, "pause_expiration", (TimeUtils.currentTimeInSeconds() + 60).toInt())
        assertFalse(restarts()) // paused
        config.write(app, "pause_expiration", 0)
        assertTrue(restarts()) // no VPN network

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Registers a connected TYPE_VPN network and gives it the VPN transport, so both the
        // NetworkInfo and the NetworkCapabilities lookups report a VPN.
        fun addVpnNetwork() {
            val network = ShadowNetwork.newInstance(77)
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(cm).setNetworkCapabilities(network, capabilities)
        }
        addVpnNetwork()
        assertFalse(restarts()) // VPN up and the probe gets its 204

        // The remote server property is pointed at an address where the probe is expected to fail,
        // and the saved value is put back in finally.
        val server = System.getProperty(RemoteServer.PROPERTY)
        System.setProperty(RemoteServer.PROPERTY, "http://127.0.0.1:9")
        try {
            assertTrue(restarts()) // probe fails while a network is up
            // The active network info is cleared and the VPN network registered again before the
            // watchdog runs with the probe still failing.
            shadowOf(cm).setActiveNetworkInfo(null)
            addVpnNetwork()
            assertFalse(restarts()) // probe fails with no network at all
        } finally {
            System.setProperty(RemoteServer.PROPERTY, server)
        }
    }

    @Test
    fun pauseExpiryIsScheduledForTheRemainingSeconds() {
        val now = TimeUtils.currentTimeInSeconds()
        // A pause ending 600 s from now should give an initial delay of about 600 000 ms; the 2000
        // ms tolerance absorbs the time between now and schedule.
        config.write(app, "pause_expiration", (now + 600).toInt())
        assertTrue(VpnPauseExpirationCheck.isPaused(app))
        PauseExpirationWorker.schedule(app)
        assertEquals(600_000.0, pauseWork().single().initialDelayMillis.toDouble(), 2000.0)

        PauseExpirationWorker.cancel(app)
        // An expiry equal to now is not a pause, so schedule leaves no live job; all is also true
        // when the tag has no job.
        config.write(app, "pause_expiration", now.toInt())
        assertFalse(VpnPauseExpirationCheck.isPaused(app))
        PauseExpirationWorker.schedule(app)
        assertTrue(pauseWork().all { it.state == WorkInfo.State.CANCELLED })
    }
}
