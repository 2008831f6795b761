/*
 * Loads a URL from the launching intent into an HtmlFiveWebView; start() builds that intent, so
 * the extra key is set in one place.
 */
package com.selvolio.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selvolio.android.R
import com.selvolio.android.view.HtmlFiveWebView

/**
 * In-app browser for the web apps; the VPN filters what it loads.
 */
class WebBrowserActivity : ResultableActivity() {
    /**
     * The lookup is lazy so that it runs after setContentView; an earlier read would cache a
     * missing view.
     */
    private val webView by lazy { findViewById<HtmlFiveWebView>(R.id.web_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_browser)
        // Launching without EXTRA_URL throws here, so open this screen through start().
        webView.loadUrl(intent.getStringExtra(EXTRA_URL)!!)
    }

    companion object {
        const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebBrowserActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
