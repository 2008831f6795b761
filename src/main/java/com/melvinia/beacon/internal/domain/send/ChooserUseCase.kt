package com.melvinia.beacon.internal.domain.send

import com.melvinia.beacon.internal.api.BeaconChatApiClient
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.ChooserStates
import com.melvinia.beacon.internal.store.ViewState

/** Offers the chooser only when chat is switched on and an agent is there to chat. */
class ChooserUseCase(private val repository: BeaconRepository, private val chatApiClient: BeaconChatApiClient) {

    fun execute(): ViewState {
        val config = repository.fetchConfig()
        return if (config.messaging.chatEnabled && chatApiClient.isChatAvailable()) {
            ChooserStates.ShowChooser
        } else {
            ChooserStates.OpenMessage
        }
    }
}
