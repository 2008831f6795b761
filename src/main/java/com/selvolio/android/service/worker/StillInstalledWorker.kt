/*
 * Sends a single analytics event two minutes after schedule is called, through a one-shot
 * WorkManager request.
 */
package com.selvolio.android.service.worker

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.util.logging.AnalyticsHelper
import java.util.concurrent.TimeUnit

class StillInstalledWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        AnalyticsHelper.peskyNotificationStillInstalled(context)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val builder = OneTimeWorkRequest.Builder(StillInstalledWorker::class.java)
                    .setInitialDelay(2, TimeUnit.MINUTES)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            // This is not unique work, so each schedule call enqueues its own request and the
            // event is logged once per call.
            workManager.enqueue(workRequest)
        }
    }
}
