package com.selvolio.android.util

import android.content.Context
import com.selvolio.android.data.db.QuickLaunch

/**
 * Finds the Quick Launch targets: the user's saved list, or, until the user saves one, the
 * targets shipped in assets. Blocking; results and errors go to the callback.
 */
class QuickLaunchProvider(private val context: Context, private val callback: ReadyCallback) {

    interface ReadyCallback {
        fun onReady(targets: List<QuickLaunch>)
        fun onError(e: Exception)
    }

    fun findQuickLaunchTargets() {
        val targets = try {
            QuickLaunch.getAll(context) ?: defaultTargets(context)
        } catch (e: Exception) {
            callback.onError(e)
            return
        }
        callback.onReady(targets)
    }

    companion object {
        private const val DEFAULTS_ASSET = "quick_launch_targets.json"

        private fun defaultTargets(context: Context): List<QuickLaunch> =
            QuickLaunch.parseList(context.assets.open(DEFAULTS_ASSET).bufferedReader().use { it.readText() })
    }
}
