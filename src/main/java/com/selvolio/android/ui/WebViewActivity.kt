/*
 * Loads the URL from the launching intent into a plain WebView. Callers get the intent from
 * createIntent and start it themselves.
 */
package com.selvolio.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.selvolio.android.R

/**
 * Shows one web page, such as the privacy policy.
 */
class WebViewActivity : ResultableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // A missing EXTRA_URL makes the !! throw while the activity is being created.
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra(EXTRA_URL)!!)
    }

    companion object {
        const val EXTRA_URL = "url"

        fun createIntent(context: Context, url: String): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
