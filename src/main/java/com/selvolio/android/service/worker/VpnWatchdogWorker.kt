/*
 * Periodically checks that a VPN the user wants on is actually up and passing traffic, and
 * restarts it when it is not. doWork exits first when Config has the VPN off or paused, then uses
 * isVpnOn to look for a VPN transport and reconnects through reconnectVpn if none is found. With a
 * VPN present, it probes the internet through InternetConnectedWorker and reconnects only when a
 * Wi-Fi or data network exists but the probe fails.
 */
package com.selvolio.android.service.worker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.data.Config
import com.selvolio.android.util.ManufacturerUtils
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import java.util.concurrent.TimeUnit

class VpnWatchdogWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        /* Immediate exit point. */
        val config = Config.getInstance(context)
        // A VPN the user switched off or paused is left alone, so the watchdog does not override
        // that choice.
        if (!config.isVpnOn ||
                VpnPauseExpirationCheck.isPaused(config)) {
            return Result.success()
        }

        // Config was just read as on, so false here means no network carried a VPN transport.
        if (!isVpnOn(context)) {
            AnalyticsHelper.vpnWatchdogRestart(context)
            reconnectVpn(context)

            Log.v(TAG, "Turning VPN back on.")

            // Returns right after reconnecting, which skips the internet probe for this run.
            return Result.success()
        }

        AnalyticsHelper.vpnWatchdogOk(context)

        if (!InternetConnectedWorker.hasInternetConnection()) {
            // Without any active network a failed probe is expected, so the VPN stays up instead
            // of being restarted.
            if (!InternetConnectedWorker.hasDataOrWifi(context)) {
                Log.v(TAG, "User has no WiFi or data connection. Keeping VPN on.")
            } else {
                reconnectVpn(context)
                Log.v(TAG, "No internet connection. Restarting VPN.")
            }
        } else {
            Log.v(TAG, "VPN is on and has an internet connection.")
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "VpnWatchdog"

        fun schedule(context: Context) {
            val builder = PeriodicWorkRequest.Builder(VpnWatchdogWorker::class.java, 30, TimeUnit.MINUTES, 5 * TimeUtils.ONE_MINUTE, TimeUnit.MILLISECONDS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            // KEEP means an existing watchdog schedule survives repeated schedule calls unchanged.
            workManager.enqueueUniquePeriodicWork("vpn-watchdog", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun isVpnOn(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Scans every network, not only the active one, and stops at the first with a VPN
            // transport. At that point the answer is Config's isVpnOn, so any VPN still reads as
            // off when Config says off.
            for (network in cm.allNetworks) {
                val capabilities = cm.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return Config.getInstance(context).isVpnOn
                }
            }

            return false
        }

        fun reconnectVpn(context: Context) {
            // On manufacturers flagged by ManufacturerUtils, the app's launch activity is started
            // instead of calling VpnConnector directly.
            if (ManufacturerUtils.isChineseManufacturer()) {
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                context.startActivity(launchIntent)
            } else {
                VpnConnector.connectVpn(context)
            }
        }
    }
}
