/*
 * Keeps the previous conversations loaded so far and merges each new page from ConversationsLoader
 * into one list, so every Loaded state holds all rows. A later page that is not Loaded, an error
 * included, keeps the rows and ends paging.
 */
package com.melvinia.beacon.internal.domain.conversations

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ConversationsActions
import com.melvinia.beacon.internal.store.ConversationsState
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Previous messages, a page at a time: Load starts over, LoadMore appends the next page. */
internal class ConversationsStore(
    private val datastore: BeaconDatastore,
    private val loader: ConversationsLoader,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    /**
     * The number of pages requested so far; 0 means none yet.
     */
    private var page = 0
    private var conversations = emptyList<BeaconConversationPreview>()

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ConversationsActions.Load -> {
                // State is reset before the load, so a reload begins again at page 1.
                page = 0
                conversations = emptyList()
                load { nextPage() }
            }
            is ConversationsActions.LoadMore -> load { nextPage() }
        }
    }

    private suspend fun nextPage(): ViewState {
        // Example: after Load, page is 1, so the next LoadMore asks for page 2; page advances
        // whatever the loader returns.
        val state = loader.loadConversations(page + 1)
        page++
        return when (state) {
            is ConversationsState.Loaded -> {
                conversations = conversations + state.conversations
                // The loader's other fields are kept; only the list is swapped for the merged one.
                state.copy(conversations = conversations)
            }
            // A page past the last one ends the list that is already shown.
            else -> if (conversations.isEmpty()) state as ViewState else ConversationsState.Loaded(conversations, datastore.docsEnabled, false)
        }
    }
}
