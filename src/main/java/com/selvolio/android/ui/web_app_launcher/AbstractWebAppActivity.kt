/*
 * Picks the address to open: a link the activity was started with, else a URL passed through
 * start, else the subclass default, and logs to analytics how the web app was opened. When
 * BlockYoutubeChecklistPresenter reports launching enabled it opens WebBrowserActivity, otherwise
 * the checklist screen.
 */
package com.selvolio.android.ui.web_app_launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.selvolio.android.ui.WebBrowserActivity
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.youtube.BlockYoutubeChecklistPresenter

/**
 * Launcher activity that forwards a web app URL either to the in-app browser or,
 * when launching is not enabled yet, to the checklist screen.
 */
abstract class AbstractWebAppActivity : Activity() {
    companion object {
        private const val EXTRA_URL = "extra_url"

        /**
         * Puts the URL into the caller's intent under EXTRA_URL so onCreate of the started
         * activity can read it back; type only goes to analytics.
         */
        fun start(
            context: Context,
            intent: Intent,
            url: String,
            type: String
        ) {
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
            AnalyticsHelper.webAppOpenedFromUi(context, type)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Done before super and again in onDestroy so this pass-through screen opens and closes
        // with no transition animation.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        val url = if (this.intent.dataString != null) {
            val urlFromLink = intent.dataString!!
            AnalyticsHelper.webAppOpenedFromLink(
                this,
                when {
                    // Checks run top to bottom and the first match wins; "youtu" matches both
                    // youtube.com and youtu.be links, and a link matching nothing is logged as
                    // "other".
                    urlFromLink.contains("youtu") -> AnalyticsHelper.YOUTUBE_FROM_LINK
                    urlFromLink.contains("instagr") -> AnalyticsHelper.INSTAGRAM_FROM_LINK
                    urlFromLink.contains("facebook") -> AnalyticsHelper.FACEBOOK_FROM_LINK
                    urlFromLink.contains("twitter") -> AnalyticsHelper.TWITTER_FROM_LINK
                    urlFromLink.contains("reddit") -> AnalyticsHelper.REDDIT_FROM_LINK
                    else -> "other"
                }
            )
            urlFromLink
        } else {
            if (this.intent.hasExtra(EXTRA_URL)) intent.getStringExtra(EXTRA_URL) else getDefaultUrl()
        }

        if (BlockYoutubeChecklistPresenter.isLaunchEnabled(this)) {
            WebBrowserActivity.start(this, url)
        } else {
            with(Intent(this, BlockWebAppChecklistActivity::class.java)) {
                // The default URL is never forwarded, so the checklist only gets an address that
                // came from a link or from start.
                if (url != getDefaultUrl()) {
                    putExtra(BlockWebAppChecklistActivity.ARG_URL, url)
                }
                startActivity(this)
            }
            finish()
        }
    }

    override fun onDestroy() {
        overridePendingTransition(0, 0)
        super.onDestroy()
    }

    // This activity only forwards; it closes as soon as it becomes visible.
    override fun onStart() {
        super.onStart()
        finish()
    }

    abstract fun getDefaultUrl(): String
}
