/*
 * Callbacks through which the update-check and download tasks report each outcome to the
 * presenter.
 */
package com.selvolio.android.util.download_update

import com.selvolio.android.util.api.ApkVersion

import java.io.File

interface DownloadUpdateProgressUpdate {

    fun onNewVersionAvailable(newApkVersion: ApkVersion)

    fun onNoNewVersionAvailable()

    fun onFinishDownload(file: File)

    fun onErrorDownloading()
}
