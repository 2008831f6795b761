/*
 * Ends a user's VPN pause when its stored expiration time arrives. schedule derives the delay from
 * Config's pause expiration and enqueues a one-shot run. doWork records analytics, marks the VPN
 * enabled in Config, reconnects it and broadcasts PAUSE_EXPIRED, which receivers added through
 * registerExpiredReceiver pick up. cancel drops pending runs by their tag.
 */
package com.selvolio.android.service.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.data.Config
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import java.util.concurrent.TimeUnit

class PauseExpirationWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        AnalyticsHelper.vpnPauseExpired(context)

        val config = Config.getInstance(context)
        // Written before the broadcast goes out, so a receiver that reads vpn_enabled from Config
        // on PAUSE_EXPIRED already sees true.
        config.write(context, "vpn_enabled", true)
        VpnConnector.connectVpn(context)

        /* Let the app know that the pause has expired */
        context.sendBroadcast(Intent(PAUSE_EXPIRED))

        return Result.success()
    }

    companion object {
        const val PAUSE_EXPIRED = "com.gibli.proxy.PAUSE_EXPIRED"

        fun schedule(context: Context) {
            // Without an active pause there is nothing to expire, so nothing is queued.
            if (!VpnPauseExpirationCheck.isPaused(context)) {
                return
            }

            val targetTime = Config.getInstance(context).pauseExpiration.toLong()
            val currentTime = TimeUtils.currentTimeInSeconds()
            // Both values are in seconds; for example, an expiration of 1000 with a current time
            // of 400 gives a 600-second delay.
            val secondsUntil = targetTime - currentTime

            val builder = OneTimeWorkRequest.Builder(PauseExpirationWorker::class.java)
                    .setInitialDelay(secondsUntil, TimeUnit.SECONDS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            // This is a plain enqueue rather than unique work, so each call adds another request;
            // cancel removes them all at once through the shared tag.
            workManager.enqueue(workRequest)
        }

        fun cancel(context: Context) {
            // Requests carry their worker's class name as a tag.
            WorkManager.getInstance().cancelAllWorkByTag(PauseExpirationWorker::class.java.name)
        }

        /** Has [receiver] get this app's [PAUSE_EXPIRED] broadcast until it is unregistered. */
        fun registerExpiredReceiver(context: Context, receiver: BroadcastReceiver) {
            val filter = IntentFilter(PAUSE_EXPIRED)
            // The export-flag overload exists only from API 33 (TIRAMISU), so older releases use
            // the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
        }
    }
}
