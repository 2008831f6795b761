package com.selvolio.android.task

import android.content.Context
import android.os.AsyncTask
import com.selvolio.android.data.db.Region
import com.selvolio.android.util.RegionProvider
import com.selvolio.android.util.api.RemoteServer
import com.selvolio.android.util.getResourceProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Fetches the VPN regions list from the backend and stores it where [RegionProvider] reads it.
 * The stored list is replaced only by a successful fetch.
 */
class FetchAndPersistRegionsTask private constructor(
    private val context: Context,
    private val callback: RegionProvider.ReadyCallback
) : AsyncTask<Void, Void, List<Region>?>() {

    private var error: Exception? = null

    override fun doInBackground(vararg params: Void?): List<Region>? {
        return try {
            val url = RemoteServer.url("https://" + getResourceProvider(context).vpnInformation.host + "/gen2/vpn-regions")
            val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            val body = response.body()?.string()
            if (!response.isSuccessful || body == null) throw IOException("regions request failed: ${response.code()}")
            Region.parseList(body).also { Region.saveAll(context, it) }
        } catch (e: Exception) {
            error = e
            null
        }
    }

    override fun onPostExecute(result: List<Region>?) {
        if (result != null) callback.onReady(result) else callback.onError(error ?: IOException("no regions"))
    }

    companion object {
        fun create(context: Context, callback: RegionProvider.ReadyCallback) =
            FetchAndPersistRegionsTask(context.applicationContext, callback)
    }
}
