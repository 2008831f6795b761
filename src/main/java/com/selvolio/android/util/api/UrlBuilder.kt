/*
 * Assembles route URLs by choosing a host and path for each Route and appending form-encoded query
 * parameters, starting with the device id. Construction captures the installation id and config
 * values. setRoute must be called before build, which for STATISTICS first appends token, bundle
 * and tier parameters and then passes the finished URL through RemoteServer.url.
 */
package com.selvolio.android.util.api

import android.content.Context
import com.amazonaws.org.apache.http.NameValuePair
import com.amazonaws.org.apache.http.client.utils.URLEncodedUtils
import com.amazonaws.org.apache.http.message.BasicNameValuePair
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import com.selvolio.android.util.getResourceProvider

/**
 * Simplifies the construction of URLs for the app's server routes. Stores the
 * installation's device id and other globally used parameters.
 *
 * For example:
 * <pre>
 * routeUrl = UrlBuilder(context).setRoute(Route.STATISTICS).build()
 * </pre>
 */
internal class UrlBuilder {
    enum class Route {
        FIRST_TIME_INSTALL,
        CA_CERT_INSTALL,
        STATISTICS,
        LOG_UPLOAD,
        FLAGS
    }

    private var appBaseUrl: String
    private val userDeviceId: String
    private val fcmToken: String?
    private val packageName: String
    private val referralTier: String?
    private val parameters: MutableList<NameValuePair>

    private var route: Route? = null

    constructor(context: Context) : this(baseUrl(context), Config.getInstance(context), Installation.getInstance(context))

    constructor(appBaseUrl: String, config: Config, installation: Installation) {
        this.appBaseUrl = appBaseUrl
        this.userDeviceId = installation.id()
        this.fcmToken = config.fcmToken
        this.packageName = config.packageName
        this.referralTier = config.referralTier

        // udid is always the first parameter, ahead of anything added later through addParameter
        // or addParameters.
        parameters = mutableListOf(BasicNameValuePair("udid", userDeviceId))
    }

    fun setRoute(route: Route): UrlBuilder {
        this.route = route
        return this
    }

    fun addParameter(param: NameValuePair): UrlBuilder {
        return addParameters(listOf(param))
    }

    fun addParameters(params: List<NameValuePair>): UrlBuilder {
        this.parameters.addAll(params)
        return this
    }

    /**
     * build appends to the shared parameter list, so calling it twice on a STATISTICS builder
     * repeats device_token, bundle_id and purchased_tier.
     */
    fun build(): String {
        if (this.route == Route.STATISTICS) {
            // bundle_id is sent only together with a device token; without a token neither
            // parameter is added.
            if (fcmToken != null) {
                this.addParameter(BasicNameValuePair("device_token", fcmToken))
                        .addParameter(BasicNameValuePair("bundle_id", packageName))
            }

            referralTier?.let { this.addParameter(BasicNameValuePair("purchased_tier", it)) }
        }

        // FIRST_TIME_INSTALL and STATISTICS use the host from the resource provider, while the
        // other routes use the fixed CA_CERT_URL host. An unset route reaches the else branch and
        // throws.
        val routeUrl = when (route) {
            Route.FIRST_TIME_INSTALL -> appBaseUrl + "/android-install"
            Route.CA_CERT_INSTALL -> CA_CERT_URL + "/gen2/ca-install"
            Route.STATISTICS -> appBaseUrl + "/status"
            Route.LOG_UPLOAD -> CA_CERT_URL + "/gen2/upload-logs"
            Route.FLAGS -> CA_CERT_URL + "/gen2/flags-android"
            else -> throw IllegalArgumentException("invalid route: $route")
        }

        // URLEncodedUtils joins the pairs as name=value separated by & and percent-encodes them in
        // UTF-8. For example, udid abc and vn 7 become udid=abc&vn=7.
        return RemoteServer.url("$routeUrl?${URLEncodedUtils.format(parameters, "UTF-8")}")
    }

    companion object {
        private const val CA_CERT_URL = "https://trymobilevpn.com"

        private fun baseUrl(context: Context): String {
            return "https://" + getResourceProvider(context).vpnInformation.host
        }
    }
}
