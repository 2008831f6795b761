/*
 * Downloads the APK named by an ApkVersion into the app cache directory on a background thread and
 * reports the result to a DownloadUpdateProgressUpdate. doInBackground returns the saved File, or
 * null on any failure, and onPostExecute maps that to onFinishDownload or onErrorDownloading.
 */
package com.selvolio.android.util.download_update

import android.content.Context
import android.os.AsyncTask

import com.selvolio.android.util.api.ApkVersion
import com.selvolio.android.util.api.RemoteServer

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Okio

class DownloadUpdateTask
    (
    private val context: Context,
    private val progressUpdate: DownloadUpdateProgressUpdate,
    private val apkVersion: ApkVersion
) : AsyncTask<Void, Int, File?>() {

    override fun doInBackground(vararg params: Void): File? {
        val url = RemoteServer.url("https://s3-us-west-1.amazonaws.com/example-bucket/" + apkVersion.fileName)
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        var file: File? = null
        // A network failure yields null, which onPostExecute turns into onErrorDownloading.
        val response = try { client.newCall(request).execute() } catch (e: IOException) { return null }
        // A non-successful response or a missing body also yields null, and the response is closed
        // first so its connection is released.
        val body = response.body()?.takeIf { response.isSuccessful } ?: return null.also { response.close() }

        try {
            val cacheDir = context.cacheDir.canonicalFile
            val apkFile = File(cacheDir, apkVersion.fileName)
            // Rejects file names that resolve outside the cache directory. For example, "../x.apk"
            // canonicalizes to the cache's parent, fails the prefix check and returns null.
            // cacheDir is already canonical, so comparing its plain path is consistent.
            if (!apkFile.canonicalPath.startsWith(cacheDir.path + File.separator)) {
                return null
            }
            val sink = Okio.buffer(Okio.sink(apkFile))
            sink.use { it.writeAll(body.source()) }
            file = apkFile
        } catch (e: IOException) {
        } finally {
            body.close()
        }

        return file
    }

    override fun onPostExecute(result: File?) {
        if (result != null) {
            progressUpdate.onFinishDownload(result)
        } else {
            progressUpdate.onErrorDownloading()
        }
    }

    companion object {

        /**
         * The presenter's activity serves as the Context for the cache directory, and the
         * presenter itself receives the callbacks.
         */
        fun run(presenter: DownloadUpdatePresenter, apkVersion: ApkVersion) {
            DownloadUpdateTask(presenter.activity, presenter, apkVersion).execute()
        }
    }
}
