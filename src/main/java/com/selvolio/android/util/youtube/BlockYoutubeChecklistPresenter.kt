/*
 * Wires the checklist screen's buttons and redraws its steps from the current state. Each action
 * button leads out to the VPN permission, YouTube's app settings or the certificate installer, and
 * trackFinished re-evaluates all three conditions. The launch button is enabled only when
 * isLaunchEnabled holds. It opens the passed URL, or YouTube's default, in the in-app browser and
 * closes the checklist. isLaunchEnabled needs only a Context, so it can be checked without this
 * screen.
 */
package com.selvolio.android.util.youtube

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import com.selvolio.android.data.Config
import com.selvolio.android.ui.InstallCaCertActivity
import com.selvolio.android.ui.WebBrowserActivity
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.ui.web_app_launcher.types.YoutubeActivity
import com.selvolio.android.util.CertificateManager
import com.selvolio.android.util.vpn.VpnConnector

/**
 * The checklist before web apps open in the in-app browser: the VPN is on, the YouTube app is
 * disabled (or missing), and, below Android 7 where apps trust user certificates, the CA
 * certificate is installed.
 */
class BlockYoutubeChecklistPresenter(private val activity: BlockWebAppChecklistActivity) {

    fun prepareClicks() {
        // Redraws right after the tap. When the permission dialog is shown instead, the VPN step
        // stays undone until trackFinished runs again.
        activity.actionTurnOnVpn.setOnClickListener { VpnConnector.connectVpn(null, activity); trackFinished() }
        activity.actionDisableYoutube.setOnClickListener {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$YOUTUBE_PACKAGE"))
            )
        }
        activity.actionInstallCerts.setOnClickListener {
            activity.startActivity(InstallCaCertActivity.getIntent(activity, "CHECKLIST"))
        }
        activity.buttonLaunchYouTube.setOnClickListener {
            val url = activity.intent.getStringExtra(BlockWebAppChecklistActivity.ARG_URL) ?: YoutubeActivity.DEFAULT_URL
            WebBrowserActivity.start(activity, url)
            activity.finish()
        }
    }

    /** Shows which steps are done and allows launching once all are. */
    fun trackFinished() {
        showStep(activity.actionTurnOnVpn, activity.animTurnOnVpn, Config.getInstance(activity).isVpnOn)
        showStep(activity.actionDisableYoutube, activity.animDisableYoutube, isYoutubeDisabled(activity))
        // On Android 7 and up, isCertificateNeeded is always false, so the certificate step is
        // hidden there.
        if (!isCertificateNeeded(activity)) {
            activity.actionInstallCerts.visibility = View.GONE
        }
        showStep(activity.actionInstallCerts, activity.animInstallCerts, !isCertificateNeeded(activity))
        activity.buttonLaunchYouTube.isEnabled = isLaunchEnabled(activity)
    }

    private fun showStep(action: View, animation: com.airbnb.lottie.LottieAnimationView, done: Boolean) {
        action.isClickable = !done
        action.alpha = if (done) 0.5f else 1f
        // A done step is faded, not clickable, and its animation is set to the end frame.
        animation.progress = if (done) 1f else 0f
    }

    companion object {
        const val YOUTUBE_PACKAGE = "com.google.android.youtube"

        fun isLaunchEnabled(context: Context): Boolean =
            Config.getInstance(context).isVpnOn && isYoutubeDisabled(context) && !isCertificateNeeded(context)

        /**
         * A missing YouTube package counts as disabled, because getApplicationInfo throws
         * NameNotFoundException for it.
         */
        private fun isYoutubeDisabled(context: Context): Boolean = try {
            !context.packageManager.getApplicationInfo(YOUTUBE_PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            true
        }

        private fun isCertificateNeeded(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !CertificateManager.getInstance(context).isCertificateInstalled
    }
}
