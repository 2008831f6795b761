package com.selvolio.android.ui

import android.os.Bundle
import com.selvolio.android.R
import com.selvolio.android.util.download_update.DownloadUpdatePresenter

/**
 * Checks for a newer build, downloads it and offers to install it.
 */
class DownloadUpdateActivity : ResultableActivity() {
    val presenter = DownloadUpdatePresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_update)
        presenter.startUpdateCheck()
    }
}
