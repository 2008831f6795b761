/*
 * Shows the checklist screen reached when launching a web app is not enabled yet. It inflates its
 * layout, then lets BlockYoutubeChecklistPresenter wire the clicks and track progress. It also
 * colours the background, status bar and three action views with the resource provider's VPN-on
 * colour.
 */
package com.selvolio.android.ui.web_app_launcher

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.selvolio.android.R
import com.selvolio.android.ui.ResultableActivity
import com.selvolio.android.util.ColorUtils
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.youtube.BlockYoutubeChecklistPresenter

class BlockWebAppChecklistActivity : ResultableActivity() {
    companion object {
        /**
         * Key for the web app URL; AbstractWebAppActivity adds it only when the URL is not its
         * default, so it may be absent.
         */
        const val ARG_URL = "arg_url"
    }

    /**
     * Each view is looked up on first use, which must come after setContentView in onCreate; an
     * earlier lookup would not find the view.
     */
    val buttonLaunchYouTube by lazy { findViewById<Button>(R.id.launch_button) }
    private val titleTv by lazy { findViewById<TextView>(R.id.title) }
    private val descriptionTv by lazy { findViewById<TextView>(R.id.description) }

    val actionTurnOnVpn by lazy { findViewById<View>(R.id.action_turn_on_vpn) }
    val actionDisableYoutube by lazy { findViewById<View>(R.id.action_disable_youtube) }
    val actionInstallCerts by lazy { findViewById<View>(R.id.action_install_certs) }

    val animTurnOnVpn by lazy { findViewById<LottieAnimationView>(R.id.anim_turn_on_vpn) }
    val animDisableYoutube by lazy { findViewById<LottieAnimationView>(R.id.anim_disable_youtube) }
    val animInstallCerts by lazy { findViewById<LottieAnimationView>(R.id.anim_install_certs) }

    val presenter = BlockYoutubeChecklistPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsHelper.youtubeOpenedChecklist(this)

        this.setContentView(R.layout.core_activity_youtube_test)
        // Both presenter calls come after setContentView, so any lazy view field they touch
        // resolves against the inflated layout.
        presenter.prepareClicks()
        presenter.trackFinished()

        // Without the adblock wording the title changes to the optimize text; otherwise the
        // layout's own title stays.
        if (!getResourceProvider(this).appFeatures.useAdblockStrings) {
            titleTv.setText(R.string.core_youtube_checklist_title_optimize)
        }

        val vpnOnColor = getResourceProvider(this).vpnUiColors.vpnOn

        // Background
        findViewById<FrameLayout>(R.id.background).setBackgroundColor(vpnOnColor)

        // The status bar gets a darker shade of the background colour rather than the same one.
        window.statusBarColor = ColorUtils.darkenPrimaryColor(vpnOnColor)

        // Background of actions
        actionTurnOnVpn.backgroundTintList = ColorStateList.valueOf(vpnOnColor)
        actionDisableYoutube.backgroundTintList = ColorStateList.valueOf(vpnOnColor)
        actionInstallCerts.backgroundTintList = ColorStateList.valueOf(vpnOnColor)
    }

    override fun onResume() {
        super.onResume()
        // Repeats the tracking from onCreate each time the screen returns to the foreground, for
        // example after the user comes back from another screen.
        presenter.trackFinished()
    }
}
