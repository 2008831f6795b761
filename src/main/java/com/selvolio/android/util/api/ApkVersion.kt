/*
 * Splits an APK file name into a version string and a numeric build number.
 */
package com.selvolio.android.util.api

data class ApkVersion(val fileName: String, val version: String, val buildNumber: Int) {
    companion object {
        fun parse(fileName: String): ApkVersion {
            val versionString = fileName
                    .replace("Adblock-Mobile-", "")
                    .replace(Regex("-.*apk"), "")
            // For "Adblock-Mobile-1.2.300-release.apk" the version becomes "1.2.300" and the build
            // becomes 300. A non-numeric last part makes toInt throw NumberFormatException.
            val buildNumber = versionString.split(".").lastOrNull()?.toInt() ?: 0
            return ApkVersion(fileName, versionString, buildNumber)
        }
    }
}
