/*
 * Reports a first install to the server with an asynchronous GET that carries device and locale
 * details, and records success in shared preferences. The secondary constructor builds the URL
 * through UrlBuilder and supplies a new OkHttpClient and the default preferences. execute logs an
 * analytics event and enqueues the lazily built request. Its callback sets
 * FirstInstall.FIRST_TIME_KEY only on a 2xx response.
 */
package com.selvolio.android.util.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.amazonaws.org.apache.http.NameValuePair
import com.amazonaws.org.apache.http.message.BasicNameValuePair
import com.selvolio.android.util.FirstInstall
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Encapsulates relevant info and sharing mechanism for first install
 * @param url: First install endpoint including its query parameters
 * @param context: App context
 */
internal class FirstInstallApi
(
        private val url: String,
        private val context: Context,
        private val client: OkHttpClient,
        private val sharedPrefs: SharedPreferences
) {

    constructor(context: Context) : this(buildInstallUrl(context), context, OkHttpClient(), PreferenceManager
            .getDefaultSharedPreferences(context))

    val userAgent: String
        get() = getResourceProvider(context).vpnInformation.userAgent

    // The request is built on first access, so the user agent is read from the resource provider
    // once and reused by later execute calls.
    val request: Request by lazy {
        Request.Builder()
                .header("User-Agent", userAgent)
                .url(url).build()
    }

    val callback: Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.v(TAG, "failure: ${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            // string() consumes the response body, so the body can be read only once, here in the
            // log line.
            Log.v(TAG, "response: ${response.code()}, body: ${response.body()?.string()}")
            // Network failures and non-2xx codes leave the flag unset, so the preference records
            // only reports the server accepted.
            if (response.code() !in 200..299) return

            sharedPrefs.edit().putBoolean(FirstInstall.FIRST_TIME_KEY, true).apply()
        }
    }

    fun execute() {
        AnalyticsHelper.apiFirstInstall(context)
        client.newCall(request).enqueue(callback)
    }

    companion object {
        private const val TAG = "FirstInstallApi"

        /**
         * These parameters follow the udid that UrlBuilder adds itself. The country comes from the
         * resources' configuration locale, while the language comes from the JVM default locale.
         */
        private fun buildInstallUrl(context: Context): String {
            val urlBuilder = UrlBuilder(context)
                    .setRoute(UrlBuilder.Route.FIRST_TIME_INSTALL)

            val params = mutableListOf<NameValuePair>()
            params.add(BasicNameValuePair("vn", "7.2.1268"))
            params.add(BasicNameValuePair("bvr", Build.VERSION.RELEASE))
            params.add(BasicNameValuePair("pm", Build.MODEL))
            params.add(BasicNameValuePair("c", context.resources.configuration.locale.country))
            params.add(BasicNameValuePair("l", Locale.getDefault().language))
            params.add(BasicNameValuePair("bundle_id", context.packageName))

            urlBuilder.addParameters(params)
            return urlBuilder.build()
        }
    }
}
