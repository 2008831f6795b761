/*
 * Probes whether the device can reach the internet and reports the answer to analytics. schedule
 * queues a single run a minute later under a unique name. doWork calls the companion's
 * hasInternetConnection, which the watchdog worker also calls directly, along with hasDataOrWifi.
 */
package com.selvolio.android.service.worker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.util.api.RemoteServer
import com.selvolio.android.util.logging.AnalyticsHelper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class InternetConnectedWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        if (hasInternetConnection()) {
            AnalyticsHelper.vpnConnectedToInternet(context)
        } else {
            AnalyticsHelper.vpnNotConnectedToInternet(context)
        }

        return Result.success()
    }

    companion object {
        private const val GOOGLE_GENERATE_204 = "https://clients3.google.com/generate_204"

        fun schedule(context: Context) {
            // Checks once, a minute after scheduling, whether traffic reaches the internet.
            val workRequest = OneTimeWorkRequest.Builder(InternetConnectedWorker::class.java)
                    .setInitialDelay(1, TimeUnit.MINUTES)
                    .build()

            val workManager = WorkManager.getInstance()
            // REPLACE makes a new schedule call drop any pending check with the same name, so
            // repeated calls within the minute end in one check, timed from the last call.
            workManager.enqueueUniqueWork("internet-connected", ExistingWorkPolicy.REPLACE, workRequest)
        }

        fun hasInternetConnection(): Boolean {
            var hasOkResponse = false
            var connection: HttpURLConnection? = null

            try {
                // The probe address goes through RemoteServer.url before the connection opens, so
                // the host contacted is whatever that call returns.
                connection = URL(RemoteServer.url(GOOGLE_GENERATE_204)).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.connect()

                // Only an HTTP 204 with a zero content length counts as connected, so a 200
                // response with a page body yields false.
                hasOkResponse = connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT &&
                        connection.contentLength == 0
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            return hasOkResponse
        }

        fun hasDataOrWifi(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            // A null active network, as when no network is up, counts as no connection.
            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
