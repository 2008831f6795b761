/*
 * Runs onboarding steps once on the first VPN connection soon after install, and on API levels
 * below 24 prompts for the ad-block CA certificate when it is missing. The certificate prompt is
 * throttled by a timestamp shared across every instance.
 */
package com.selvolio.android.util

import android.app.Activity
import android.content.Intent
import android.os.Build

import com.selvolio.android.data.Config
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.ui.InstallCaCertActivity
import com.selvolio.android.util.intro.IntroRunner
import com.selvolio.android.util.main_activity.ReferralManager

class FirstConnection(private val activity: Activity) {

    private val config = Config.getInstance(activity)

    companion object {
        // Lives in the companion, so the five-minute throttle holds across activities for the life
        // of the process.
        private var lastCertPrompt = 0L
    }

    // Runs the onboarding tasks on the first VPN connection within an hour of install;
    // otherwise invokes onFinished right away.
    fun checkFirstTime(onFinished: () -> Unit) {
        if (config.isFirstVpnConnection && TimeUtils.now - config.installTime < TimeUtils.ONE_HOUR) {
            // The flag is cleared before the intro runs, so a repeat call takes the else branch.
            config.write(activity, "first_vpn_connection", false)
            ReferralManager.connectedToVpn(activity)
            // onFinished is handed to IntroRunner rather than called here. The runner then starts
            // the intro and marks reruns complete, in that order.
            IntroRunner(activity, onFinished).run {
                startIntro()
                markRerunsAsComplete()
            }

            // Only an AbstractMainActivity loads referral credits, 2.5 seconds later.
            when (activity) {
                is AbstractMainActivity ->
                    activity.runDelayed(2500L) {
                        ReferralManager(activity).loadCredits()
                    }
            }
        } else {
            onFinished()
        }
    }

    // Returns true when the CA certificate install screen was launched.
    fun checkCertInstall(): Boolean {
        val appFeatures = getResourceProvider(activity).appFeatures
        if (appFeatures.isAdblock && Config.getInstance(activity).isVpnOn) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val certificateManager = CertificateManager.getInstance(activity)
                if (!certificateManager.isCertificateInstalled) {
                    // lastCertPrompt starts at 0, so the first check passes. A call within five
                    // minutes of the last prompt returns false without launching anything.
                    if ((TimeUtils.now - lastCertPrompt) < (TimeUtils.ONE_MINUTE * 5)) return false
                    lastCertPrompt = TimeUtils.now
                    activity.startActivity(Intent(activity, InstallCaCertActivity::class.java))
                    return true
                }
            }
        }
        return false
    }
}
