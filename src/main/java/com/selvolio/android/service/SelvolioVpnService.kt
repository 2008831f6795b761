package com.selvolio.android.service

/*
 * STAND-IN TUNNEL. The app's VPN service as the rest of the app drives it (connect, disconnect,
 * bind, its VPN-on notification), but the tunnel itself is a plain stand-in: it neither
 * establishes a VPN interface nor forwards packets to a VPN server; "up" only shows the
 * VPN-on notification and "down" removes it.
 */

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import com.selvolio.android.R
import com.selvolio.android.service.worker.StillInstalledWorker
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.notification.postNotification

class SelvolioVpnService : VpnService() {

    inner class LocalBinder : Binder() {
        val service: SelvolioVpnService
            get() = this@SelvolioVpnService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == ACTION_BIND) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
            ACTION_NOTIFICATION_CLEARED -> {
                // The user swiped the VPN-on notification away: see later whether the app stays.
                AnalyticsHelper.peskyNotificationCleared(this)
                StillInstalledWorker.schedule(this)
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        disconnect()
    }

    private fun connect() {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
        val cleared = PendingIntent.getService(
            this, 0, Intent(this, SelvolioVpnService::class.java).setAction(ACTION_NOTIFICATION_CLEARED),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        postNotification(this, NOTIFICATION_ID, getString(R.string.core_vpn_on_notification_title),
            getString(R.string.core_vpn_on_notification_text), launch, cleared)
    }

    private fun disconnect() {
        (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager).cancel(NOTIFICATION_ID)
        stopSelf()
    }

    companion object {
        const val ACTION_CONNECT = "com.selvolio.android.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.selvolio.android.vpn.DISCONNECT"
        const val ACTION_BIND = "com.selvolio.android.vpn.BIND"
        const val ACTION_NOTIFICATION_CLEARED = "com.selvolio.android.vpn.NOTIFICATION_CLEARED"
        const val NOTIFICATION_ID = 101
    }
}
