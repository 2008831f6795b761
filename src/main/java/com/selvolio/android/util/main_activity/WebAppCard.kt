/*
 * Sets up a main-screen card of web-app shortcuts from the activity's layout, driven by feature
 * flags and checklist state. initialize() removes the card when YouTube support is off, otherwise
 * resizes it to the content width and shows either the launch view or the setup view. Which view
 * shows depends on the checklist presenter's launch check. All views are looked up lazily by id,
 * so initialize() must run after the layout is set.
 */
package com.selvolio.android.util.main_activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.selvolio.android.R
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.ui.web_app_launcher.types.FacebookActivity
import com.selvolio.android.ui.web_app_launcher.types.InstagramActivity
import com.selvolio.android.ui.web_app_launcher.types.RedditActivity
import com.selvolio.android.ui.web_app_launcher.types.TwitterActivity
import com.selvolio.android.ui.web_app_launcher.types.YoutubeActivity
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.youtube.BlockYoutubeChecklistPresenter

class WebAppCard(val activity: AbstractMainActivity): BottomCard {
    /**
     * Each lookup happens on first access and the result is cached, so a view replaced later is
     * not picked up.
     */
    private val contentView by lazy { activity.findViewById<View>(android.R.id.content) }
    private val webAppCardView by lazy { activity.findViewById<View>(R.id.youtube_card_view) }
    private val webAppCardDescription by lazy { activity.findViewById<TextView>(R.id.youtube_card_description) }
    private val webAppChecklist by lazy{ activity.findViewById<View>(R.id.youtube_checklist) }
    private val launchText by lazy { activity.findViewById<TextView>(R.id.launch_youtube_text) }
    private val launchAppView by lazy { activity.findViewById<View>(R.id.launch_app_view) }
    private val setupAppsView by lazy { activity.findViewById<View>(R.id.setup_apps_view) }

    private val youtube by lazy { activity.findViewById<View>(R.id.youtube) }
    private val instagram by lazy { activity.findViewById<View>(R.id.instagram) }
    private val facebook by lazy { activity.findViewById<View>(R.id.facebook) }
    private val twitter by lazy { activity.findViewById<View>(R.id.twitter) }
    private val reddit by lazy { activity.findViewById<View>(R.id.reddit) }

    override fun initialize() {
        val resourceProvider =  getResourceProvider(activity)

        // If the card is already detached, for example by an earlier call, the second branch
        // returns without further setup whatever the flag says. The cast requires the parent to be
        // a LinearLayout.
        if (!resourceProvider.appFeatures.youtubeSupport && webAppCardView.parent != null) { 
            (webAppCardView.parent as LinearLayout).removeView(webAppCardView)
            return
        } else if (webAppCardView.parent == null) return

        if (!resourceProvider.appFeatures.useAdblockStrings) {
            webAppCardDescription.setText(R.string.core_block_youtube_title_optimize)
        }
        // A zero dimension keeps the width from the layout. Otherwise, with a content width of
        // 1080 px and a subtraction of 32 px, the card becomes 1048 px wide.
        val subtraction = activity.resources.getDimension(R.dimen.core_card_width_subtraction)
        if (subtraction != 0f) {
            webAppCardView.layoutParams.width = contentView.width - subtraction.toInt()
            webAppCardView.invalidate()
            webAppCardView.requestLayout()
        }

        if (isYoutubeSetupComplete()) {
            launchAppView.visibility = View.VISIBLE
            setupAppsView.visibility = View.GONE
            launchText.setText(R.string.core_launch_the_app)
            // Once setup is complete, the checklist's earlier listener is cleared so tapping it
            // does nothing.
            webAppChecklist.setOnClickListener(null)
        } else {
            launchAppView.visibility = View.GONE
            setupAppsView.visibility = View.VISIBLE
            launchText.setText(R.string.core_setup_youtube_support)
            webAppChecklist.setOnClickListener { activity.startActivity(Intent(activity, BlockWebAppChecklistActivity::class.java))  }
        }

        // These tile listeners are set in both branches, and each call replaces the previous
        // listener.
        youtube.setOnClickListener { YoutubeActivity.start(activity) }
        instagram.setOnClickListener { InstagramActivity.start(activity) }
        facebook.setOnClickListener { FacebookActivity.start(activity) }
        twitter.setOnClickListener { TwitterActivity.start(activity) }
        reddit.setOnClickListener { RedditActivity.start(activity) }
    }

    private fun isYoutubeSetupComplete(): Boolean {
        return BlockYoutubeChecklistPresenter.isLaunchEnabled(activity)
    }
}
