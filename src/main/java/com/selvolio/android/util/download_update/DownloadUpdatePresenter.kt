/*
 * Runs a three-stage update screen: it shows a checking state and runs UpdateCheckTask, then
 * offers a download button that runs DownloadUpdateTask, and on success the same button opens the
 * package installer for the saved APK. The presenter implements DownloadUpdateProgressUpdate, so
 * each task reports back through these callbacks. AsyncTask's onPostExecute calls them on the main
 * thread, and they swap the animation, icons, description and button. One button is reused at
 * every stage, with its click listener replaced each time, and it is hidden whenever no action is
 * available.
 */
package com.selvolio.android.util.download_update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.airbnb.lottie.LottieAnimationView
import com.selvolio.android.R
import com.selvolio.android.ui.DownloadUpdateActivity
import com.selvolio.android.util.api.ApkVersion

import java.io.File

class DownloadUpdatePresenter(val activity: DownloadUpdateActivity): DownloadUpdateProgressUpdate {

    /**
     * Entry point. It hides the button so no stale action can be tapped during the check, then
     * starts the animation before handing off to a background thread.
     */
    fun startUpdateCheck() {
        val button: Button = activity.findViewById(R.id.button)
        button.visibility = View.INVISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_check_for_update)

        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.VISIBLE
        activity.findViewById<LottieAnimationView>(R.id.animation).playAnimation()

        // The task is started from a new thread, but its result still comes back through the
        // task's onPostExecute.
        Thread( Runnable {
            UpdateCheckTask.run(this)
        } ).start()
    }

    /**
     * Stops the animation and arms the button, so a tap downloads exactly this version, which the
     * listener captures.
     */
    override fun onNewVersionAvailable(newApkVersion: ApkVersion) {
        activity.findViewById<LottieAnimationView>(R.id.animation).pauseAnimation()
        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.downloadIcon).visibility = View.VISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_new_update_available)

        activity.findViewById<Button>(R.id.button).visibility = View.VISIBLE
        activity.findViewById<Button>(R.id.button).setText(R.string.core_download_tap_to_download)
        activity.findViewById<Button>(R.id.button)
            .setOnClickListener {
                this.startDownload(
                    newApkVersion
                )
            }
    }

    /**
     * End state with nothing to act on, so the button stays hidden.
     */
    override fun onNoNewVersionAvailable() {
        activity.findViewById<LottieAnimationView>(R.id.animation).pauseAnimation()
        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.INVISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_on_latest_version)

        val button: Button = activity.findViewById(R.id.button)
        button.visibility = View.INVISIBLE
    }

    /**
     * Hides the button first, so repeated taps cannot start a second download while this one runs.
     */
    private fun startDownload(apkVersion: ApkVersion) {
        val button: Button = activity.findViewById(R.id.button)
        button.visibility = View.INVISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_downloading_update)

        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.VISIBLE
        activity.findViewById<LottieAnimationView>(R.id.animation).playAnimation()

        activity.findViewById<ImageView>(R.id.downloadIcon).visibility = View.INVISIBLE

        Thread( Runnable {
                DownloadUpdateTask.run(
                    this,
                    apkVersion
                )
            } ).start()
    }

    /**
     * Replaces the download listener with an install listener, so the next tap on the same button
     * opens the installer for this file.
     */
    override fun onFinishDownload(file: File) {
        activity.findViewById<LottieAnimationView>(R.id.animation).pauseAnimation()
        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.installIcon).visibility = View.VISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_ready_to_install)

        activity.findViewById<Button>(R.id.button).visibility = View.VISIBLE
        activity.findViewById<Button>(R.id.button).setText(R.string.core_download_tap_to_install)
        activity.findViewById<Button>(R.id.button)
            .setOnClickListener { this.promptAppInstall(file) }
    }

    /**
     * The download failed or was rejected. The screen ends on the error text with no button, so no
     * retry is offered from here.
     */
    override fun onErrorDownloading() {
        activity.findViewById<LottieAnimationView>(R.id.animation).pauseAnimation()
        activity.findViewById<LottieAnimationView>(R.id.animation).visibility = View.INVISIBLE

        activity.findViewById<TextView>(R.id.description)
            .setText(R.string.core_download_error_downloading_update)

        val button: Button = activity.findViewById(R.id.button)
        button.visibility = View.INVISIBLE
    }

    private fun promptAppInstall(file: File) {
        val uri: Uri

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider
                .getUriForFile(activity,
                    activity.packageName + ".provider", file)
        } else {
            uri = Uri.fromFile(file)
        }

        val promptInstall = Intent(Intent.ACTION_VIEW, uri)
        promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        promptInstall.setDataAndType(uri, "application/vnd.android.package-archive")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // This comes after setFlags because setFlags overwrites all earlier flags. The read grant
        // lets the installer open the content URI.
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)


        // Closes this screen once the installer has been launched.
        activity.startActivity(promptInstall)
        activity.finish()
    }
}
