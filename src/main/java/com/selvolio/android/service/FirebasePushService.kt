package com.selvolio.android.service

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selvolio.android.data.Config
import com.selvolio.android.ui.DownloadUpdateActivity
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.notification.postNotification

/**
 * Receives push messages: keeps the device token for the status report and shows a message's
 * notification while the user allows push notifications. A message with data type "update"
 * gets the update notification.
 */
class FirebasePushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Config.getInstance(this).write(this, "fcm_token", token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!Config.getInstance(this).allowPushNotifications) return
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: ""
        if (message.data["type"] == "update") {
            generateNotificationOfUpdate(this, title, body)
        } else {
            val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
            postNotification(this, PUSH_NOTIFICATION_ID, title, body, launch)
        }
    }

    companion object {
        const val UPDATE_NOTIFICATION_ID = 104
        const val PUSH_NOTIFICATION_ID = 105

        /** Posts a notification that opens the self-update screen. */
        fun generateNotificationOfUpdate(context: Context, title: String, message: String) {
            postNotification(context, UPDATE_NOTIFICATION_ID, title, message, Intent(context, DownloadUpdateActivity::class.java))
            AnalyticsHelper.updateNotification(context)
        }
    }
}
