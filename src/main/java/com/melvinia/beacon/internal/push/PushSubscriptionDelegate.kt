package com.melvinia.beacon.internal.push

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient

/** Registers the device's push token with the Beacon API once, so replies can be pushed. */
class PushSubscriptionDelegate(private val datastore: BeaconDatastore, private val apiClient: BeaconApiClient) {

    fun subscribe() {
        val token = datastore.pushToken
        if (token.isNotEmpty() && !datastore.pushTokenRegistered) {
            apiClient.registerPushToken(token)
            datastore.pushTokenRegistered = true
        }
    }
}
