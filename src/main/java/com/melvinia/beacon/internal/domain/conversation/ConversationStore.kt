/*
 * Loads one conversation together with its saved reply draft, and hands back a local file for an
 * attachment the user opens. Both actions are turned into states through the load block of
 * LoadingStore.
 */
package com.melvinia.beacon.internal.domain.conversation

import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.common.ConversationAttachments
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ConversationActions
import com.melvinia.beacon.internal.store.ConversationState
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** One conversation with its threads and the user's unsent reply; its attachments open from local copies. */
internal class ConversationStore(
    private val repository: BeaconRepository,
    private val attachments: ConversationAttachments,
    private val draftsProvider: BeaconDraftsProvider,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ConversationActions.Load -> load {
                // The conversation and its draft are looked up by the same id, conversation first.
                ConversationState.Loaded(repository.getConversation(action.conversationId), draftsProvider.conversationDraft(action.conversationId))
            }
            is ConversationActions.DownloadAttachment -> load {
                // ConversationAttachments keeps a file per URL, so opening the same URL again
                // reuses the copy while it still exists instead of downloading.
                ConversationState.AttachmentDownloaded(attachments.open(action.url, action.filename))
            }
        }
    }
}
