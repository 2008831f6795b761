/*
 * Sends a reply to an existing conversation and turns the outcome into a view state for the reply
 * screen.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.ReplyRequest
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.common.AttachmentUploader
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ReplyState
import com.melvinia.beacon.internal.store.ViewState

/** Uploads the attachments, sends the reply as the stored user and drops the conversation's draft. */
class SendReplyUseCase(
    private val apiClient: BeaconApiClient,
    private val attachmentUploader: AttachmentUploader,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider
) {
    fun send(conversationId: String, body: String, attachments: List<Attachment>): ViewState = try {
        // Runs first; if any upload fails, its AttachmentException is caught below and no reply is
        // sent.
        val uploaded = attachmentUploader.upload(attachments)
        apiClient.reply(conversationId, ReplyRequest(body, datastore.name, uploaded))
        // The draft is emptied only after the reply call returns.
        draftsProvider.setConversationDraft(conversationId, "")
        ReplyState.Sent
    } catch (error: Exception) {
        ReplyState.Error(error)
    }
}
