/*
 * Sends one fire-and-forget GET to the CA-certificate-install route after logging an analytics
 * event, and only logs the outcome. The request carries the app's VPN user agent. OkHttp runs it
 * on its own thread, so execute returns at once and nothing reports back to the caller.
 */
package com.selvolio.android.util.api

import android.content.Context
import android.util.Log
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Reports to the backend that the user has the app's CA certificate installed.
 */
internal class UserCaCertInstallApi(private val context: Context) {

    fun execute() {
        AnalyticsHelper.apiCaCertInstall(context)
        val request = Request.Builder()
            .header("User-Agent", getResourceProvider(context).vpnInformation.userAgent)
            .url(UrlBuilder(context).setRoute(UrlBuilder.Route.CA_CERT_INSTALL).build())
            .build()
        // A new client is built on each call, and the enqueued callbacks run on an OkHttp worker
        // thread, not the main thread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.v(TAG, "failure: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                Log.v(TAG, "response: ${response.code()}")
                // Closing the response frees its connection; the body is never read.
                response.close()
            }
        })
    }

    companion object {
        private const val TAG = "UserCaCertInstallApi"
    }
}
