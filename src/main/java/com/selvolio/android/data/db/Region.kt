package com.selvolio.android.data.db

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A VPN region as the backend lists it. The last fetched list is stored as a JSON array in the
 * app's `db` preferences file.
 */
data class Region(val id: String, val name: String, val host: String) {

    private fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("host", host)

    companion object {
        private const val KEY = "regions"

        fun parseList(json: String): List<Region> {
            val array = JSONArray(json)
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                Region(item.getString("id"), item.getString("name"), item.getString("host"))
            }
        }

        fun getAll(context: Context): List<Region> =
            preferences(context).getString(KEY, null)?.let { parseList(it) } ?: emptyList()

        fun saveAll(context: Context, regions: List<Region>) {
            val array = JSONArray()
            regions.forEach { array.put(it.toJson()) }
            preferences(context).edit().putString(KEY, array.toString()).commit()
        }

        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences("db", Context.MODE_PRIVATE)
    }
}
