package com.selvolio.android.util.notification

import android.content.Context
import android.net.Uri
import com.selvolio.android.R
import com.selvolio.android.util.DynamicShortcutUtils
import com.selvolio.android.util.logging.AnalyticsHelper

/** Reminds the user that the VPN is off; a tap opens the app asking it to turn the VPN on. */
class VpnDisabledNotifier(private val context: Context) {

    fun notifyDisabled() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.data = Uri.parse(DynamicShortcutUtils.START_VPN_URI)
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true)
        postNotification(
            context, NOTIFICATION_ID,
            context.getString(R.string.core_vpn_disabled_notification_title),
            context.getString(R.string.core_vpn_disabled_notification_text),
            intent
        )
        AnalyticsHelper.vpnDisabledNotificationShown(context)
    }

    companion object {
        const val NOTIFICATION_ID = 103
        const val EXTRA_FROM_NOTIFICATION = "from_notification"
    }
}
