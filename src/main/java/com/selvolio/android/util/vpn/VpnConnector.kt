package com.selvolio.android.util.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.selvolio.android.data.Config
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.service.worker.CaCertInstallationWorker
import com.selvolio.android.service.worker.InternetConnectedWorker
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.service.worker.VpnWatchdogWorker
import com.selvolio.android.ui.ResultableActivity
import com.selvolio.android.util.DynamicShortcutUtils
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.gamification.GamificationHelper
import com.selvolio.android.util.getResourceProvider

/**
 * Turns the VPN on, off and paused: keeps the stored state (vpn_enabled, pause_expiration), starts
 * or stops the VPN service, and schedules the work that follows each state.
 */
object VpnConnector {
    const val REQUEST_VPN_PERMISSION = 4201

    /** Connects without asking; the VPN permission must already be granted. */
    fun connectVpn(context: Context) {
        val config = Config.getInstance(context)
        config.write(context, "vpn_enabled", true)
        GamificationHelper(context).startStreak()
        context.startService(Intent(context, SelvolioVpnService::class.java).setAction(SelvolioVpnService.ACTION_CONNECT))

        VpnWatchdogWorker.schedule(context)
        InternetConnectedWorker.schedule(context)
        if (getResourceProvider(context).appFeatures.isAdblock) {
            CaCertInstallationWorker.schedule(context)
        }
        DynamicShortcutUtils(context).buildDynamicShortcuts()
    }

    /** Asks for the VPN permission when it is missing; the activity connects once it is granted. */
    fun connectVpn(service: SelvolioVpnService?, activity: ResultableActivity) {
        val permissionIntent = VpnService.prepare(activity)
        if (permissionIntent != null) {
            activity.startActivityForResult(permissionIntent, REQUEST_VPN_PERMISSION)
        } else {
            connectVpn(service ?: activity)
        }
    }

    /** Stops the tunnel. [userDisabled] also stores the VPN as switched off and ends a running pause. */
    fun disconnectVpn(context: Context, userDisabled: Boolean) {
        if (userDisabled) {
            Config.getInstance(context).write(context, "pause_expiration", 0)
            PauseExpirationWorker.cancel(context)
            Config.getInstance(context).write(context, "vpn_enabled", false)
        }
        GamificationHelper(context).endStreak()
        context.startService(Intent(context, SelvolioVpnService::class.java).setAction(SelvolioVpnService.ACTION_DISCONNECT))
        DynamicShortcutUtils(context).buildDynamicShortcuts()
    }

    /** Stops the tunnel for [seconds]; PauseExpirationWorker reconnects when the pause ends. */
    fun pauseVpn(context: Context, seconds: Long) {
        val expiration = TimeUtils.currentTimeInSeconds() + seconds
        Config.getInstance(context).write(context, "pause_expiration", expiration.toInt())
        disconnectVpn(context, false)
        PauseExpirationWorker.cancel(context)
        PauseExpirationWorker.schedule(context)
    }

    fun unpauseVpn(context: Context) {
        PauseExpirationWorker.cancel(context)
        Config.getInstance(context).write(context, "pause_expiration", 0)
        connectVpn(context)
    }
}
