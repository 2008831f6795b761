package com.melvinia.beacon.internal.repository

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconArticle
import com.melvinia.beacon.internal.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconFormOptions
import com.melvinia.beacon.internal.model.PaginatedResult

/** The Beacon's data, read from the API; the config is kept in the datastore as it arrives. */
class BeaconRepository(private val apiClient: BeaconApiClient, private val datastore: BeaconDatastore) {

    /** Fetches and stores the config; returns it with the build's and host's overrides applied. */
    fun fetchConfig(): BeaconConfig {
        datastore.config = apiClient.config()
        return datastore.configWithOverrides
    }

    fun fetchFormOptions(): BeaconFormOptions = apiClient.formOptions()

    fun fetchCustomFields(): List<BeaconCustomField> = apiClient.customFields()

    fun getConversations(page: Int): PaginatedResult<BeaconConversationPreview> = apiClient.conversations(page)

    fun getConversation(id: String): BeaconConversation = apiClient.conversation(id)

    fun getSuggestions(): List<BeaconArticleSuggestion> = apiClient.suggestions()

    fun search(term: String, page: Int): PaginatedResult<BeaconArticleSuggestion> = apiClient.search(term, page)

    fun getArticle(id: String): BeaconArticle = apiClient.article(id)
}
