/*
 * Schedules a one-shot background check, run an hour after it is requested, that posts a
 * notification when the CA certificate is not installed. schedule returns early when Config
 * reports the notification as already scheduled, and otherwise writes a flag before enqueuing.
 * doWork then asks CertificateManager whether the certificate is present and notifies only when it
 * is missing.
 */
package com.selvolio.android.service.worker

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvolio.android.data.Config
import com.selvolio.android.util.CertificateManager
import com.selvolio.android.util.notification.CaCertNotifier
import java.util.concurrent.TimeUnit

class CaCertInstallationWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * A new notifier is built on each read of this property instead of being held by the worker.
     */
    private val caCertNotifier: CaCertNotifier
        get() = CaCertNotifier(context)

    override fun doWork(): Result {
        val certificateManager = CertificateManager.getInstance(context)

        if (!certificateManager.isCertificateInstalled) {
            caCertNotifier.notifyCert()
        }

        // Success is returned whether or not a notification went out, so WorkManager never retries
        // this check.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            /* We're already scheduled. */
            if (Config.getInstance(context).scheduledCaCertNotification) {
                return
            }

            Config.getInstance(context).write(context, "ca_cert_notification", true)
            val builder = OneTimeWorkRequest.Builder(CaCertInstallationWorker::class.java)
                    .setInitialDelay(1, TimeUnit.HOURS)
            val workRequest = builder.build()

            val workManager = WorkManager.getInstance()
            workManager.enqueue(workRequest)
        }
    }
}
