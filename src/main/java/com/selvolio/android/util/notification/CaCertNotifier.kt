/*
 * Posts the CA-certificate reminder under the fixed id 102 through postNotification, with an
 * intent to InstallCaCertActivity tagged as coming from the notification, then logs that it was
 * shown.
 */
package com.selvolio.android.util.notification

import android.content.Context
import com.selvolio.android.R
import com.selvolio.android.ui.InstallCaCertActivity
import com.selvolio.android.util.logging.AnalyticsHelper

/** Reminds the user to install the CA certificate; a tap opens the installer screen. */
class CaCertNotifier(private val context: Context) {

    fun notifyCert() {
        postNotification(
            context, NOTIFICATION_ID,
            context.getString(R.string.core_ca_cert_notification_title),
            context.getString(R.string.core_ca_cert_notification_text),
            InstallCaCertActivity.getIntent(context, AnalyticsHelper.CA_CERT_METHOD_NOTIFICATION)
        )
        AnalyticsHelper.caCertNotificationShown(context)
    }

    companion object {
        /**
         * Because notify reuses this id, a repeated call replaces the earlier reminder instead of
         * adding a second one.
         */
        const val NOTIFICATION_ID = 102
    }
}
