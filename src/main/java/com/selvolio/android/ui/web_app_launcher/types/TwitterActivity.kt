/*
 * Opens mobile Twitter as a web app. start() hands the shared launcher this activity's intent, its
 * default URL and its analytics event, and getDefaultUrl reports that URL.
 */
package com.selvolio.android.ui.web_app_launcher.types

import android.content.Context
import android.content.Intent
import com.selvolio.android.ui.web_app_launcher.AbstractWebAppActivity
import com.selvolio.android.util.logging.AnalyticsHelper

class TwitterActivity : AbstractWebAppActivity() {
    override fun getDefaultUrl() = DEFAULT_URL

    companion object {
        const val DEFAULT_URL = "https://mobile.twitter.com/"

        fun start(context: Context) {
            AbstractWebAppActivity.start(context, Intent(context, TwitterActivity::class.java), DEFAULT_URL, AnalyticsHelper.TWITTER_OPENED_FROM_UI)
        }
    }
}
