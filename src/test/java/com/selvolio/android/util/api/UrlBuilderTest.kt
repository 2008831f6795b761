/*
 * Checks under Robolectric that UrlBuilder turns each Route into the expected host, path and
 * query, and that ApkVersion reads a version name and build number from an APK file name. Every
 * test builds its URLs from the one Application set up before it. The build helper parses each
 * result with Uri, so hosts, paths and query parameters can be compared one at a time.
 */
package com.selvolio.android.util.api

import android.app.Application
import android.net.Uri
import com.amazonaws.org.apache.http.message.BasicNameValuePair
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlBuilderTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
    }

    private fun build(route: UrlBuilder.Route) = Uri.parse(UrlBuilder(app).setRoute(route).build())

    @Test
    fun routesGoToTheirHostsAndPathsWithUdidFirst() {
        // The server property is saved and cleared so the install and CA routes use their built-in
        // https hosts, and the finally block sets it again before the later assertions.
        val server = System.getProperty(RemoteServer.PROPERTY)
        System.clearProperty(RemoteServer.PROPERTY)
        try {
            val install = UrlBuilder(app).setRoute(UrlBuilder.Route.FIRST_TIME_INSTALL)
                .addParameter(BasicNameValuePair("vn", "7.2 beta")).build()
            // The udid parameter comes ahead of the added one, and the space in the version value
            // is encoded as a plus sign.
            assertEquals("https://nomobileads.com/android-install?udid=${Installation.getInstance(app).id()}&vn=7.2+beta", install)
            assertEquals("https://trymobilevpn.com/gen2/ca-install", build(UrlBuilder.Route.CA_CERT_INSTALL).toString().substringBefore('?'))
        } finally {
            System.setProperty(RemoteServer.PROPERTY, server)
        }
        // With the property set again, the route's authority follows the server address it holds.
        assertEquals(Uri.parse(server).authority, build(UrlBuilder.Route.FIRST_TIME_INSTALL).authority)
        assertEquals("/status", build(UrlBuilder.Route.STATISTICS).path)
        assertEquals("/gen2/upload-logs", build(UrlBuilder.Route.LOG_UPLOAD).path)
        assertEquals("/gen2/flags-android", build(UrlBuilder.Route.FLAGS).path)
        // A builder that was never given a route refuses to build.
        assertThrows(IllegalArgumentException::class.java) { UrlBuilder(app).build() }
    }

    @Test
    fun statisticsCarriesTokenAndTierOnlyWhenKnown() {
        val bare = build(UrlBuilder.Route.STATISTICS)
        // With no token or tier stored in Config, none of the three optional parameters appears.
        assertFalse(bare.queryParameterNames.any { it in setOf("device_token", "bundle_id", "purchased_tier") })

        // Once both values are in Config, the next statistics URL carries them, together with the
        // app's package name as bundle_id.
        Config.getInstance(app).write(app, "fcm_token", "token-1")
        Config.getInstance(app).write(app, "referral_tier", "gold")
        val full = build(UrlBuilder.Route.STATISTICS)
        assertEquals("token-1", full.getQueryParameter("device_token"))
        assertEquals(app.packageName, full.getQueryParameter("bundle_id"))
        assertEquals("gold", full.getQueryParameter("purchased_tier"))
        // The device token is added for the statistics route only, not for the flags route.
        assertTrue(build(UrlBuilder.Route.FLAGS).getQueryParameter("device_token") == null)
    }

    @Test
    fun apkVersionParsesVersionAndBuildFromTheFileName() {
        // The build number is the last dot-separated part of the version, here 1270 from 7.2.1270.
        assertEquals(ApkVersion("Adblock-Mobile-7.2.1270-release.apk", "7.2.1270", 1270),
            ApkVersion.parse("Adblock-Mobile-7.2.1270-release.apk"))
        // A last part that is not a number makes parse throw instead of returning a value.
        assertThrows(NumberFormatException::class.java) { ApkVersion.parse("Adblock-Mobile-7.2.beta-release.apk") }
    }
}
