/*
 * Fetches one page of conversations from the repository and turns it into a list state. An empty
 * page gives Empty. Any other page gives Loaded, holding the conversations that have threads,
 * whether docs are enabled, and whether more pages follow.
 */
package com.melvinia.beacon.internal.domain.conversations

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.ConversationsState

internal class ConversationsLoader(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository
) {

    /**
     * Emptiness is checked on the raw page before filtering, so a page whose items all have zero
     * threads gives Loaded with an empty list.
     */
    suspend fun loadConversations(page: Int): ConversationsState {
        val paginationResult = repository.getConversations(page)
        val result = paginationResult.items
        return when {
            result.isEmpty() -> ConversationsState.Empty(datastore.docsEnabled)
            else -> ConversationsState.Loaded(
                filterWithThreads(result),
                datastore.docsEnabled,
                paginationResult.paging.hasMore()
            )
        }
    }

    // Only conversations with at least one thread are listed
    private fun filterWithThreads(list: List<BeaconConversationPreview>): List<BeaconConversationPreview> {
        return list.filter { it.threadCount > 0 }
    }
}
