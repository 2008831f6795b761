/*
 * Inflates three share buttons into the dialog's content. Each logs its analytics event and passes
 * share a function that turns the link into the target intent. share first dismisses the dialog
 * opened by show. It then either waits for ReferralManager to hand back a link through its
 * callback, or uses the store URL at once. If show was never called, dialog is null and nothing is
 * dismissed.
 */
package com.selvolio.android.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.selvolio.android.R
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.main_activity.ReferralManager

/**
 * Menu of the ways to share the app (Facebook, Twitter, any app), shown in a dialog. The shared
 * link is the referral link when the referral program is on, else the store page.
 */
@SuppressLint("ViewConstructor")
class ShareMenuView(private val activity: Activity) : LinearLayout(activity) {
    private var dialog: AlertDialog? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(activity).inflate(R.layout.view_share_menu, this, true)
        findViewById<android.view.View>(R.id.share_facebook).setOnClickListener {
            AnalyticsHelper.shareToFacebook(activity)
            // Facebook's sharer gets only the encoded link, while Twitter and the chooser get the
            // full share text built around it.
            share { link -> Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link))) }
        }
        findViewById<android.view.View>(R.id.share_twitter).setOnClickListener {
            AnalyticsHelper.shareToTwitter(activity)
            share { link -> Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(shareText(link)))) }
        }
        findViewById<android.view.View>(R.id.share_other).setOnClickListener {
            AnalyticsHelper.shareGenerically(activity)
            share { link ->
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText(link)),
                    activity.getString(R.string.share)
                )
            }
        }
    }

    fun show() {
        dialog = AlertDialog.Builder(activity).setView(this).show()
    }

    /**
     * share_text is formatted with the app name first and the link second.
     */
    private fun shareText(link: String) =
        activity.getString(R.string.share_text, getResourceProvider(activity).appName, link)

    private fun share(intentFor: (String) -> Intent) {
        dialog?.dismiss()
        if (getResourceProvider(activity).appFeatures.referralProgram) {
            // The intent starts only when ReferralManager calls back with the link.
            ReferralManager.createShareLink(activity) { activity.startActivity(intentFor(it)) }
        } else {
            activity.startActivity(intentFor("https://play.google.com/store/apps/details?id=" + activity.packageName))
        }
    }
}
