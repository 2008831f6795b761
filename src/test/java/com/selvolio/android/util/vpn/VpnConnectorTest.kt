/*
 * Walks VpnConnector through connect, pause, resume and disconnect under Robolectric. After each
 * step it checks that the Config flag, the last action sent to SelvolioVpnService and the single
 * dynamic launcher shortcut agree. A test WorkManager is set up first, since the pause and resume
 * steps leave PauseExpirationWorker work that must end up cancelled.
 */
package com.selvolio.android.util.vpn

import android.app.Application
import android.content.pm.ShortcutManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.data.Config
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.util.DynamicShortcutUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnConnectorTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // This has to run before any connector call, so that WorkManager.getInstance returns the
        // synchronous test instance instead of failing for lack of initialisation.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * single() fails the test unless exactly one dynamic shortcut is published, so each state must
     * replace the previous shortcut rather than add a second one.
     */
    private fun shortcut() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
    /**
     * Drains every service start Robolectric recorded since the last call and keeps only the
     * newest action; an empty queue would make last() throw.
     */
    private fun lastServiceAction() = generateSequence { shadowOf(app).nextStartedService }.last().action

    @Test
    fun onPauseResumeAndOffKeepConfigServiceAndShortcutInStep() {
        VpnConnector.connectVpn(app)
        assertTrue(Config.getInstance(app).isVpnOn)
        assertEquals(SelvolioVpnService.ACTION_CONNECT, lastServiceAction())
        assertEquals(DynamicShortcutUtils.PAUSE_SHORTCUT_ID, shortcut().id)
        assertEquals("Pause VPN", shortcut().shortLabel)

        // While paused, the VPN still counts as on in Config, even though the service is told to
        // disconnect.
        VpnConnector.pauseVpn(app, 600)
        assertTrue(Config.getInstance(app).isVpnOn)
        assertTrue(VpnPauseExpirationCheck.isPaused(app))
        assertEquals(SelvolioVpnService.ACTION_DISCONNECT, lastServiceAction())
        assertEquals("Resume VPN", shortcut().shortLabel)

        VpnConnector.unpauseVpn(app)
        assertFalse(VpnPauseExpirationCheck.isPaused(app))
        assertEquals(SelvolioVpnService.ACTION_CONNECT, lastServiceAction())
        assertEquals("Pause VPN", shortcut().shortLabel)
        val pauseWork = WorkManager.getInstance(app).getWorkInfosByTag(PauseExpirationWorker::class.java.name).get()
        assertEquals(WorkInfo.State.CANCELLED, pauseWork.single().state)

        // After disconnecting, Config shows the VPN off and the shortcut switches from pause to
        // the enable one.
        VpnConnector.disconnectVpn(app, true)
        assertFalse(Config.getInstance(app).isVpnOn)
        assertEquals(SelvolioVpnService.ACTION_DISCONNECT, lastServiceAction())
        assertEquals(DynamicShortcutUtils.ENABLE_SHORTCUT_ID, shortcut().id)
    }
}
