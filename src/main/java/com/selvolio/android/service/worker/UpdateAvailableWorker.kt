/*
 * Checks about once a day whether a newer APK build is listed and, if so, posts an update
 * notification through FirebasePushService. schedule does nothing unless the resource provider's
 * app features enable the update system. It registers the periodic check under a unique name with
 * KEEP.
 */
package com.selvolio.android.service.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.service.FirebasePushService
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.api.AdblockApkVersionsApi
import java.util.concurrent.TimeUnit

class UpdateAvailableWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val api = AdblockApkVersionsApi()
        // The list is sorted, so its last entry is taken as the newest; an empty list ends the run
        // with success and no notification.
        val lastVersion = api.querySortedApkList().lastOrNull() ?: return Result.success()

        /* No new updates. */
        if (lastVersion.buildNumber <= 1268) {
            return Result.success()
        }

        val title = "Adblock Update Available"
        val message = "Tap to download and install the new release!"

        FirebasePushService.generateNotificationOfUpdate(context, title, message)

        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            /* Apk update check is not configured. */
            val updateSystem = context.getResourceProvider().appFeatures.updateSystem
            if (!updateSystem) {
                return
            }

            val builder = PeriodicWorkRequest.Builder(UpdateAvailableWorker::class.java, 1, TimeUnit.DAYS, 1, TimeUnit.HOURS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            // KEEP leaves an already queued check and its timing untouched, so calling schedule
            // again does not reset the daily cycle.
            workManager.enqueueUniquePeriodicWork("vpn-update-available", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }
}
