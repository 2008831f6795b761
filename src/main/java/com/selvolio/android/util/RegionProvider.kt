package com.selvolio.android.util

import android.content.Context
import com.selvolio.android.data.db.Region
import com.selvolio.android.task.FetchAndPersistRegionsTask

/**
 * Gives the VPN regions: the stored list when there is one, otherwise fetched from the backend
 * (and stored) by [FetchAndPersistRegionsTask].
 */
class RegionProvider(private val context: Context, private val callback: ReadyCallback) {

    interface ReadyCallback {
        fun onReady(regions: List<Region>)
        fun onError(e: Exception)
    }

    fun findRegions() {
        val stored = Region.getAll(context)
        if (stored.isNotEmpty()) {
            callback.onReady(stored)
        } else {
            FetchAndPersistRegionsTask.create(context, callback).execute()
        }
    }
}
