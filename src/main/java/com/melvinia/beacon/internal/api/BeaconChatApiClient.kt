package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore

/** The chat side of the Beacon API. */
class BeaconChatApiClient(baseUrl: String, datastore: BeaconDatastore) : BaseApiClient(baseUrl, datastore) {

    /** Whether an agent is there to chat now. */
    fun isChatAvailable(): Boolean = get<ChatAvailability>("chat/availability", ChatAvailability::class.java).available
}
