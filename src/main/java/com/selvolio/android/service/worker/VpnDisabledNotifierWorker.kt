/*
 * Every two days, notifies the user when Config says the VPN is off. Config and the notifier are
 * read through getters that fetch a fresh lookup or instance on each access. schedule registers
 * the periodic work under a unique name with KEEP.
 */
package com.selvolio.android.service.worker

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.data.Config
import com.selvolio.android.util.notification.VpnDisabledNotifier
import java.util.concurrent.TimeUnit

class VpnDisabledNotifierWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Exposed as getters so tests can reach the Config and notifier this worker uses; each read
     * performs a new lookup or construction.
     */
    @get:VisibleForTesting
    val config: Config
        get() = Config.getInstance(context)

    @get:VisibleForTesting
    val notifier: VpnDisabledNotifier
        get() = VpnDisabledNotifier(context)

    override fun doWork(): Result {
        if (!config.isVpnOn) {
            notifier.notifyDisabled()
        }

        // The result is success either way, so a run that sends no notification is not retried.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // A two-day period with a one-hour flex, so runs land in the final hour of each
            // two-day interval.
            val builder = PeriodicWorkRequest.Builder(VpnDisabledNotifierWorker::class.java, 2, TimeUnit.DAYS, 1, TimeUnit.HOURS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            workManager.enqueueUniquePeriodicWork("vpn-disabled", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }
}
