/*
 * Builds and posts a notification on one shared channel. On Android 8 and up the channel is
 * created on every call; creating an existing channel again is allowed and keeps the user's
 * settings for it. The tap opens the given activity intent, and the notification cancels itself
 * when tapped.
 */
package com.selvolio.android.util.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selvolio.android.R

/** Posts a notification on the app's one channel, opening [intent] when tapped. */
internal fun postNotification(context: Context, id: Int, title: String, text: String, intent: Intent, deleteIntent: PendingIntent? = null) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.core_notification_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
    // The notification id doubles as the request code, so each id gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT swaps in the new intent's extras on a repost. FLAG_ACTIVITY_NEW_TASK is
    // required to start an activity from a non-activity context.
    val contentIntent = PendingIntent.getActivity(
        context, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.core_ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setDeleteIntent(deleteIntent)
        .setAutoCancel(true)
        .build()
    NotificationManagerCompat.from(context).notify(id, notification)
}

internal const val CHANNEL_ID = "selvolio"
