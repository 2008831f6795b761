/*
 * Builds the recipient, subject and body of a support email. The body ends in a fixed footer with
 * app name, version, device maker and model, and the user ID from Config.
 */
package com.selvolio.android.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.selvolio.android.data.Config

class EmailGenerator(private val context: Context) {

    private val provider: ResourceProvider = getResourceProvider(context)
    val to: Array<String> = arrayOf(provider.helpLinks.supportEmail)
    /**
     * version is a getter with no backing field, so it can be read here even though it is declared
     * below; each read queries PackageManager.
     */
    val subject: String = provider.appName + " Android: v" + version
    val body: String = """
        Type support request, below:



        ____________________________________________
        DO NOT REMOVE THIS SECTION
        *this is used by our team to help debug issues*
        ${provider.appName} Android: v$version
        Device: ${Build.MANUFACTURER} ${Build.MODEL}
        User ID: ${Config.getInstance(context).userId}
        ____________________________________________
    """.trimIndent()

    private val version: String
        get() {
            try {
                return context.packageManager.getPackageInfo(
                    context.applicationContext.packageName,
                    0
                ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // The app's own package is treated as always present, so its absence is an
                // assertion failure.
                throw AssertionError(e)
            }

        }
}
