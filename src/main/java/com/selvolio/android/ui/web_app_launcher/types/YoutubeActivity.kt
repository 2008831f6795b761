/*
 * Opens mobile YouTube as a web app. start() passes this activity's intent, default URL and
 * analytics event to the shared launcher, and getDefaultUrl returns the same URL.
 */
package com.selvolio.android.ui.web_app_launcher.types

import android.content.Context
import android.content.Intent
import com.selvolio.android.ui.web_app_launcher.AbstractWebAppActivity
import com.selvolio.android.util.logging.AnalyticsHelper

class YoutubeActivity : AbstractWebAppActivity() {
    override fun getDefaultUrl() = DEFAULT_URL

    companion object {
        const val DEFAULT_URL = "https://m.youtube.com/"

        fun start(context: Context) {
            AbstractWebAppActivity.start(context, Intent(context, YoutubeActivity::class.java), DEFAULT_URL, AnalyticsHelper.YOUTUBE_OPENED_FROM_UI)
        }
    }
}
