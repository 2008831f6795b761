/*
 * Refreshes the VPN region list about once a day by starting FetchAndPersistRegionsTask from
 * doWork, with the worker itself passed as the task's ready callback. schedule registers the work
 * under a unique periodic name with KEEP, so repeated calls leave the existing schedule in place.
 */
package com.selvolio.android.service.worker

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.data.db.Region
import com.selvolio.android.task.FetchAndPersistRegionsTask
import com.selvolio.android.util.RegionProvider
import java.util.concurrent.TimeUnit

class UpdateVpnRegionsWorker(private val context: Context, params: WorkerParameters) : Worker(context, params), RegionProvider.ReadyCallback {

    @SuppressLint("WrongThread")
    override fun doWork(): Result {
        val task = FetchAndPersistRegionsTask.create(context, this)
        // Success is returned once execute returns, whatever onReady or onError later report,
        // since both callbacks are empty.
        task.execute()

        return Result.success()
    }

    override fun onReady(regions: List<Region>) {}
    override fun onError(e: Exception) {}

    companion object {
        fun schedule(context: Context) {
            // The period is one day with a one-hour flex window, so each run falls within the last
            // hour of its day-long interval.
            val builder = PeriodicWorkRequest.Builder(UpdateVpnRegionsWorker::class.java, 1, TimeUnit.DAYS, 1, TimeUnit.HOURS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            workManager.enqueueUniquePeriodicWork("update-vpn-regions", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }
}
