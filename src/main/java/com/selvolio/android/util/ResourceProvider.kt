/*
 * Reads every value once, in the constructor. Each getResourceProvider call therefore builds a
 * fresh instance and repeats all the lookups, with nothing cached between calls. The nested
 * classes only group the values by use, and the three factory functions differ only in where the
 * Context comes from.
 */
package com.selvolio.android.util

import android.app.Fragment
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.core.content.ContextCompat
import com.selvolio.android.R

/**
 * This build's name, feature switches, server details, colours and help links, read from the
 * `core_` resources so that a build variant changes them with its resources alone.
 */
class ResourceProvider(context: Context) {

    class AppFeatures(
        val isAdblock: Boolean,
        val useAdblockStrings: Boolean,
        val youtubeSupport: Boolean,
        val youtubeLauncherIcon: Boolean,
        val updateSystem: Boolean,
        val referralProgram: Boolean
    )

    class VpnInformation(val host: String, val userAgent: String)

    class VpnUiColors(val vpnOn: Int)

    class HelpLinks(val supportEmail: String, val privacyPolicy: String)

    /**
     * This is initialized before vpnInformation on purpose. Property initializers run top to
     * bottom, so moving it below would put null into the user agent.
     */
    val appName: String = context.getString(R.string.app_name)

    /**
     * Reads the debuggable flag of the installed package at runtime, not a compile-time constant.
     */
    val isDebug: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    val appFeatures: AppFeatures = context.resources.let {
        AppFeatures(
            isAdblock = it.getBoolean(R.bool.core_feature_adblock),
            useAdblockStrings = it.getBoolean(R.bool.core_feature_adblock_strings),
            youtubeSupport = it.getBoolean(R.bool.core_feature_youtube_support),
            youtubeLauncherIcon = it.getBoolean(R.bool.core_feature_youtube_launcher_icon),
            updateSystem = it.getBoolean(R.bool.core_feature_update_system),
            referralProgram = it.getBoolean(R.bool.core_feature_referral_program)
        )
    }

    /**
     * Example: app name "App", version "2.1", Android 13 on model "X1" gives "App/2.1 (Android 13;
     * X1)".
     */
    val vpnInformation: VpnInformation = VpnInformation(
        host = context.getString(R.string.core_vpn_host),
        userAgent = "$appName/${versionName(context)} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    )

    val vpnUiColors: VpnUiColors = VpnUiColors(vpnOn = ContextCompat.getColor(context, R.color.core_vpn_on))

    val helpLinks: HelpLinks = HelpLinks(
        supportEmail = context.getString(R.string.core_support_email),
        privacyPolicy = context.getString(R.string.core_privacy_policy_url)
    )

    /**
     * Looks up the app's own package. A null versionName appears as "null" in the user agent.
     */
    private fun versionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}

fun getResourceProvider(context: Context): ResourceProvider = ResourceProvider(context)

/**
 * fragment.activity is null while the fragment is detached, and the call then fails. Use it only
 * while the fragment is attached.
 */
fun getResourceProvider(fragment: Fragment): ResourceProvider = ResourceProvider(fragment.activity)

@JvmName("resourceProviderOf")
fun Context.getResourceProvider(): ResourceProvider = ResourceProvider(this)
