package com.melvinia.beacon

import android.content.Context
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.util.BuildConfigBasedFeatureFlags

/** The Beacon's entry point: the host app calls [init] once, at start. */
object Beacon {
    const val DEFAULT_API_URL = "https://beacon-api.melvinia.com/beacon/v1/"

    private lateinit var datastore: BeaconDatastore
    private lateinit var apiBaseUrl: String

    /** Keeps the Beacon's id and the API's base URL for every screen the Beacon opens. */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, beaconId: String, apiBaseUrl: String = DEFAULT_API_URL) {
        datastore = BeaconPreferences(context.applicationContext, BuildConfigBasedFeatureFlags())
        datastore.beaconId = beaconId
        this.apiBaseUrl = apiBaseUrl
    }

    fun datastore(): BeaconDatastore = datastore

    fun apiBaseUrl(): String = apiBaseUrl

    fun isLoggedIn(): Boolean = datastore.isLoggedIn()
}
