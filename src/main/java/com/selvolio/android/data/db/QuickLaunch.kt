package com.selvolio.android.data.db

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * One app on the main screen's Quick Launch card. The user's list is stored as a JSON array in
 * the app's `db` preferences file, in display order.
 */
data class QuickLaunch(
    val packageName: String,
    val name: String,
    val iconUri: String,
    val fallbackUrl: String?
) {
    private fun toJson(): JSONObject = JSONObject()
        .put("packageName", packageName)
        .put("name", name)
        .put("iconUri", iconUri)
        .put("fallbackUrl", fallbackUrl)

    companion object {
        private const val KEY = "quick_launch"

        private fun fromJson(json: JSONObject) = QuickLaunch(
            json.getString("packageName"),
            json.getString("name"),
            json.getString("iconUri"),
            if (json.isNull("fallbackUrl")) null else json.getString("fallbackUrl")
        )

        fun parseList(json: String): List<QuickLaunch> {
            val array = JSONArray(json)
            return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
        }

        /** The user's saved list, or null while the user has never saved one. */
        fun getAll(context: Context): List<QuickLaunch>? =
            preferences(context).getString(KEY, null)?.let { parseList(it) }

        fun saveAll(context: Context, targets: List<QuickLaunch>) {
            val array = JSONArray()
            targets.forEach { array.put(it.toJson()) }
            preferences(context).edit().putString(KEY, array.toString()).commit()
        }

        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences("db", Context.MODE_PRIVATE)
    }
}
