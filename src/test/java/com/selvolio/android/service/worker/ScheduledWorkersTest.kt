/*
 * Checks that the app's own start and its VPN actions enqueue the expected WorkManager jobs, and
 * that running each job has its effect. run tells the test driver that a job's period or initial
 * delay is met, which makes the test WorkManager execute it, then returns the job's refreshed
 * WorkInfo. unique and tagged find the one job under a unique-work name or a worker-class tag. The
 * first test restarts the app and runs the regions, update and disabled-reminder jobs. The second
 * connects, pauses and clears the service notification, then runs the jobs each of those
 * scheduled.
 */
package com.selvolio.android.service.worker

import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.SelvolioApplication
import com.selvolio.android.data.Config
import com.selvolio.android.data.db.Region
import com.selvolio.android.service.FirebasePushService
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.util.FirstInstall
import com.selvolio.android.util.notification.CaCertNotifier
import com.selvolio.android.util.notification.VpnDisabledNotifier
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.stubs.BackendStub
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each worker is scheduled by the app's own start or action and run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class ScheduledWorkersTest {
    private lateinit var app: SelvolioApplication
    /**
     * A getter, so the shadow is looked up on each use after setUp has assigned app.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        app = RuntimeEnvironment.getApplication() as SelvolioApplication
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun run(info: WorkInfo): WorkInfo {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Periodic work is released with setPeriodDelayMet and one-off work with
        // setInitialDelayMet, so both kinds of job run here.
        if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
        return WorkManager.getInstance(app).getWorkInfoById(info.id).get()!!
    }

    /**
     * single throws when the name has no job or more than one, so missing or duplicated scheduling
     * fails the test at this point.
     */
    private fun unique(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
    private fun tagged(worker: Class<*>) = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().single()

    @Test
    fun appStartSchedulesRegionsUpdateAndVpnDisabledReminder() {
        // A first start: the launch's own install report (sent before the test driver existed) is
        // let finish, then forgotten.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The wait is capped at 1.5 s from now; if the flag never appears the test goes on anyway,
        // and the same deadline plus 5 s caps the later regions wait.
        val deadline = System.currentTimeMillis() + 1500
        while (!prefs.getBoolean(FirstInstall.FIRST_TIME_KEY, false) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        prefs.edit().clear().commit()
        // With preferences cleared, onCreate runs as a first start again, now with the test
        // WorkManager in place to capture the jobs it schedules.
        app.onCreate()

        run(unique("update-vpn-regions"))
        // Regions may not be stored yet when run returns, so the database is polled until it is
        // non-empty or the extended deadline passes.
        while (Region.getAll(app).isEmpty() && System.currentTimeMillis() < deadline + 5000) Thread.sleep(20)
        // The ids are compared as ordered lists, so the stored order must match the stub backend's
        // order.
        assertEquals(BackendStub.regions.map { it.id }, Region.getAll(app).map { it.id })

        run(unique("vpn-update-available"))
        assertNotNull(notifications.getNotification(FirebasePushService.UPDATE_NOTIFICATION_ID))

        run(unique("vpn-disabled"))
        assertNotNull(notifications.getNotification(VpnDisabledNotifier.NOTIFICATION_ID))
    }

    @Test
    fun vpnActionsScheduleWatchdogProbeCertReminderPauseExpiryAndStillInstalled() {
        VpnConnector.connectVpn(app)

        assertEquals(WorkInfo.State.SUCCEEDED, run(tagged(CaCertInstallationWorker::class.java)).state)
        assertNotNull(notifications.getNotification(CaCertNotifier.NOTIFICATION_ID))

        val probes = BackendStub.probes.get()
        assertEquals(WorkInfo.State.SUCCEEDED, run(unique("internet-connected")).state)
        // The probe job must hit the stub backend exactly once, as counted by its probes counter.
        assertEquals(probes + 1, BackendStub.probes.get())

        // Clearing any services started earlier makes nextStartedService the one the watchdog
        // starts.
        shadowOf(app).clearStartedServices()
        run(unique("vpn-watchdog"))
        assertEquals(SelvolioVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)

        // The pause expiry job is run at once instead of after its delay, which ends the pause and
        // brings the VPN flag back on.
        VpnConnector.pauseVpn(app, 600)
        assertEquals(WorkInfo.State.SUCCEEDED, run(tagged(PauseExpirationWorker::class.java)).state)
        assertTrue(Config.getInstance(app).isVpnOn)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == PauseExpirationWorker.PAUSE_EXPIRED })

        val cleared = Intent(app, SelvolioVpnService::class.java).setAction(SelvolioVpnService.ACTION_NOTIFICATION_CLEARED)
        // The service is created and handed the cleared-notification intent directly; the next
        // line relies on that command to enqueue StillInstalledWorker.
        Robolectric.buildService(SelvolioVpnService::class.java, cleared).create().startCommand(0, 1)
        assertEquals(WorkInfo.State.SUCCEEDED, run(tagged(StillInstalledWorker::class.java)).state)
    }
}
