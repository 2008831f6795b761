/*
 * Fetches the sorted APK list from AdblockApkVersionsApi in the background and treats the last
 * entry as the newest. It reports that entry through onNewVersionAvailable if it passes the
 * build-number check, and calls onNoNewVersionAvailable otherwise.
 */
package com.selvolio.android.util.download_update

import android.os.AsyncTask

import com.selvolio.android.util.api.AdblockApkVersionsApi
import com.selvolio.android.util.api.ApkVersion

class UpdateCheckTask
    (private val progressUpdate: DownloadUpdateProgressUpdate)
    : AsyncTask<Void, Int, ApkVersion?>() {

    override fun doInBackground(vararg params: Void): ApkVersion? {
        val apkVersions = AdblockApkVersionsApi().querySortedApkList()
        // lastOrNull gives null on an empty list, so the elvis below compares 0 and no update is
        // reported.
        val newestApkVersion = apkVersions.lastOrNull()
        // Only a build number above 1268 counts as a new version
        if (newestApkVersion?.buildNumber ?: 0 > 1268) {
            return newestApkVersion
        }
        return null
    }

    override fun onPostExecute(newApkVersion: ApkVersion?) {
        if (newApkVersion != null) {
            progressUpdate.onNewVersionAvailable(newApkVersion)
        } else {
            progressUpdate.onNoNewVersionAvailable()
        }
    }

    companion object {

        fun run(presenter: DownloadUpdatePresenter) {
            UpdateCheckTask(presenter).execute()
        }
    }
}
