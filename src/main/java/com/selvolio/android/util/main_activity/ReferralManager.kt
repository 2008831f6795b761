/*
 * Connects the main activity to the Branch referral SDK and turns referral credits into
 * gamification tiers. Every entry point returns at once when the referralProgram feature is off.
 * onStart opens a Branch session from the activity's intent and then loads credits. The reward
 * callback passes the credit count to upgradeTier, which advances tiers on a background thread and
 * then refreshes the gamification UI on the UI thread.
 */
package com.selvolio.android.util.main_activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import com.selvolio.android.data.Config
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.gamification.GamificationHelper
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.util.LinkProperties

@SuppressLint("LogNotTimber")
class ReferralManager(private val activity: AbstractMainActivity) {
    companion object {
        const private val LOG_TAG = "BranchSdk"
        const private val REFERRALS_FOR_SILVER = 1
        const private val REFERRALS_FOR_GOLD = 1
        const private val REFERRALS_FOR_PLATINUM = 1
        const private val REFERRALS_FOR_DIAMOND = 1

        /**
         * Reports a "vpn_connected" action to Branch.
         */
        fun connectedToVpn(context: Context) {
            if( getResourceProvider(context).appFeatures.referralProgram.not()) {
                return
            }

            Branch.getInstance().userCompletedAction("vpn_connected")
        }

        /**
         * The callback receives the short URL only on success; when the feature is off or
         * generation fails, it is never called and an error is only logged.
         */
        fun createShareLink(context: Context, callback: (String) -> Unit) {
            if( getResourceProvider(context).appFeatures.referralProgram.not()) {
                return
            }


            // The user id serves as both the canonical identifier and the "invitee" control
            // parameter of the link.
            val userId = Config.getInstance(context).userId

            val branchUniversalObject = BranchUniversalObject()
                .setCanonicalIdentifier(userId)

            val linkProperties = LinkProperties()
                .setFeature("referral")
                .addControlParameter("invitee", userId)
                .addControlParameter("\$uri_redirect_mode", "1")

            branchUniversalObject.generateShortUrl(context, linkProperties) { url, error ->
                if (error == null) {
                    Log.v(LOG_TAG, "got my Branch link to share: $url")
                    callback.invoke(url)

                } else {
                    Log.v(LOG_TAG, "error getting the link: " + error.message)
                }
            }
        }
    }

    fun onStart() {
        if( getResourceProvider(activity).appFeatures.referralProgram.not()) {
            return
        }

        // Configure Branch
        val branch = Branch.getInstance()
        // The session reads the link data from activity.intent, so a URI stored by onNewIntent is
        // the one used here.
        branch.initSession({ referringParams, error ->
            if (error == null) {
                Log.v(LOG_TAG, referringParams.toString())
            } else {
                Log.v(LOG_TAG, error.message)
            }
        }, activity.intent.data, activity)

        loadCredits()
    }

    fun onNewIntent(intent: Intent) {
        if( getResourceProvider(activity).appFeatures.referralProgram.not()) {
            return
        }

        // Replacing the activity's intent lets the next onStart session see the new link data.
        activity.intent = intent
    }

    fun loadCredits() {
        if( getResourceProvider(activity).appFeatures.referralProgram.not()) {
            return
        }

        val branch = Branch.getInstance()
        // Reads branch.credits whatever changed or error report.
        branch.loadRewards { changed, error ->
            upgradeTier(branch.credits)
        }
    }

    /**
     * Zero credits returns without starting a thread.
     */
    private fun upgradeTier(numOfCredits: Int) {
        Log.v(LOG_TAG, "number of credits: $numOfCredits")
        if(numOfCredits == 0) {
            return
        }

        Thread {
            val branch = Branch.getInstance()

            val helper = GamificationHelper(activity)
            val config = Config.getInstance(activity)
            val preferences = config.getSharedPreference(activity)

            // Handles one credit per pass and redeems one after each; breaking when
            // helper.nextTier is null leaves any remaining credits unredeemed.
            for( i in 0 until numOfCredits ) {
                // upgrade tier here
                val nextTier = helper.nextTier ?: break
                var newProgress = preferences.getInt("current_tier_referral_progress", 0) + 1

                val referralsForTier = when(nextTier.name) {
                    "silver" -> REFERRALS_FOR_SILVER
                    "gold" -> REFERRALS_FOR_GOLD
                    "platinum" -> REFERRALS_FOR_PLATINUM
                    else -> REFERRALS_FOR_DIAMOND
                }

                if(newProgress > 0) {
                    // With nextTier.days of 7, this stores seven ONE_DAY units minus the current
                    // streak.
                    val vpnUsageDiff = nextTier.days * TimeUtils.ONE_DAY - helper.getCurrentStreak()
                    // Resets progress, stores the usage difference and records the tier name in
                    // Config; commit() writes synchronously, which is acceptable on this
                    // background thread.
                    preferences.edit().putInt("current_tier_referral_progress", 0).putLong("total_vpn_usage_time", vpnUsageDiff).commit()
                    config.write(activity, "referral_tier", nextTier.name)
                } else {
                    preferences.edit().putInt("current_tier_referral_progress", newProgress).commit()
                }
                branch.redeemRewards(1)
            }

            // The presenter is touched only on the UI thread, after all passes are done.
            activity.runOnUiThread { activity.vpnStateUiPresenter.updateGamification() }
        }.start()
    }
}
