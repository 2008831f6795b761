/*
 * Shows one quick-launch entry as a grid tile with its name and icon, and opens it on click. A
 * click first asks VpnConnector to connect. It then tries the installed app, then the entry's
 * fallback URL, then the store listing for the package, logging each choice through
 * AnalyticsHelper before starting it.
 */
package com.selvolio.android.view

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.selvolio.android.R
import com.selvolio.android.data.db.QuickLaunch
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.util.loadWithGlide
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector

@SuppressLint("ViewConstructor")
class QuickLaunchTarget(context: AbstractMainActivity, target: QuickLaunch) : FrameLayout(context) {

    val context: AbstractMainActivity = context
    val target: QuickLaunch = target

    init {
        context.layoutInflater.inflate(R.layout.core_item_grid_quick_launch, this, true)
        val targetName: TextView = findViewById(R.id.target_name)
        val targetIcon: ImageView = findViewById(R.id.target_icon)

        targetName.text = target.name
        targetIcon.loadWithGlide(target.iconUri)

        setOnClickListener {
            VpnConnector.connectVpn(context)

            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which sends the click to the fallback branches.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(target.packageName)
            if (launchIntent != null) {
                AnalyticsHelper.quickLaunch(context, target.packageName)
                context.startActivity(launchIntent)
            } else if (target.fallbackUrl != null) {
                AnalyticsHelper.quickLaunchToFallback(context, target.packageName, target.fallbackUrl)
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(target.fallbackUrl))
                // NEW_TASK starts the viewer in its own task. If no app can handle the URL, the
                // ActivityNotFoundException is caught and the click does nothing further.
                fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    context.startActivity(fallbackIntent)
                } catch (e: ActivityNotFoundException) {
                    
                }
            } else {
                val marketUri = "market://details?id=${target.packageName}"
                AnalyticsHelper.quickLaunchToFallback(context, target.packageName, marketUri)
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
                marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    context.startActivity(marketIntent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }
}
