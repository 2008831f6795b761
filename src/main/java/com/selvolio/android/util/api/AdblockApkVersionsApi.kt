/*
 * Fetches a JSON array of APK file names from a remote endpoint, turns each into an ApkVersion and
 * returns them ordered by build number. querySortedApkList drives the flow: executeRequest makes a
 * blocking OkHttp call, and parseList maps the body. Any exception or a missing body yields an
 * empty list.
 */
package com.selvolio.android.util.api

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

internal class AdblockApkVersionsApi {
    fun querySortedApkList(): List<ApkVersion> {
        try {
            val response = executeRequest(RemoteServer.url("https://nomobileads.com/gen2/android-versions"))
            response?.let {
                // sortedBy is stable, so entries with equal build numbers keep the server's order.
                return parseList(response).sortedBy { it.buildNumber }
            }
        } catch (e: Exception) {
            // TODO Eventually need better exception handling
            e.printStackTrace()
        }
        return emptyList()
    }

    private fun executeRequest(url: String): String? {
        val request = Request.Builder()
                .url(url)
                .build()
        val response = OkHttpClient().newCall(request).execute()
        response.body()?.let {
            return it.string()
        }
        return null
    }

    private fun parseList(responseBody: String): List<ApkVersion> {
        val apkList = mutableListOf<ApkVersion>()
        val jsonArray = JSONArray(responseBody)
        (0 until jsonArray.length()).forEach {
            val fileName = jsonArray.getString(it)
            apkList.add(ApkVersion.parse(fileName))
        }
        return apkList
    }
}
