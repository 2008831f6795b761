package com.selvolio.android.view

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class HtmlFiveWebView : WebView {

    var onUrlChangedListener: OnUrlChangedListener? = null

    // The url check below runs on this handler while the view is in a window.
    private val urlCheckHandler = Handler()
    private var urlCheck: Runnable? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        webChromeClient = ChromeClient()
        webViewClient = UrlLoadingClient()
        settings.apply {
            // Pinch zoom works, but the on-screen zoom buttons are hidden.
            builtInZoomControls = true
            displayZoomControls = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            // The page is laid out at its declared viewport width, then zoomed out to fit the
            // screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
            savePassword = true
            saveFormData = true
            javaScriptEnabled = true
            setAppCacheEnabled(false)
            pluginState = WebSettings.PluginState.OFF

            // For geo-location
            setGeolocationEnabled(true)
            // Geolocation data is kept under the app's private files directory.
            setGeolocationDatabasePath(context.filesDir.path)

            domStorageEnabled = true
        }

        // Periodically check url and notify listeners if necessary
        var currentUrl: String? = null
        // Handler() binds to the looper of the thread constructing the view. The check runs every
        // 500 ms and reschedules itself until the view leaves its window. The listener fires only
        // when the url differs from the last one seen, so the first non-null url is reported once.
        urlCheckHandler.postDelayed(object : Runnable {
            override fun run() {
                if (currentUrl != url) {
                    onUrlChangedListener?.onUrlChanged(url)
                    currentUrl = url
                }
                urlCheckHandler.postDelayed(this, 500)
            }
        }.also { urlCheck = it }, 500)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        urlCheck?.let { urlCheckHandler.removeCallbacks(it); urlCheckHandler.postDelayed(it, 500) }
    }

    override fun onDetachedFromWindow() {
        urlCheck?.let { urlCheckHandler.removeCallbacks(it) }
        super.onDetachedFromWindow()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through web history first; only with no history left does the key fall
        // through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private inner class ChromeClient : WebChromeClient() {
        /**
         * Every way of closing the dialog (ok, cancel, dismiss) answers the callback exactly once.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Ask the user before sharing location with the origin; the grant is not retained
            AlertDialog.Builder(context)
                .setMessage("$origin wants to use your device location.")
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                .setOnCancelListener { callback.invoke(origin, false, false) }
                .show()
        }

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            // The listener is told before the default handling, whose result is returned
            // unchanged.
            onUrlChangedListener?.onFilePickerSelected()
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Not handled here
            return false
        }
    }

    private inner class UrlLoadingClient : WebViewClient() {
        /**
         * Every navigation loads in this same WebView; true means handled, since loadUrl has
         * already started it.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            view?.loadUrl(request?.url?.toString())
            return true
        }
    }

    interface OnUrlChangedListener {
        fun onUrlChanged(newUrl: String)
        fun onFilePickerSelected()
    }
}
