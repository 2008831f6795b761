/*
 * Keeps the state of a conversation reply form and turns each incoming action into a posted view
 * state or a one-shot view event. reduce replaces a private ReplyForm with an updated copy on
 * every change and posts it through LiveData.postValue, so callers may run on any thread.
 * Initialize has to come before any other action that reads the form, because form and
 * originalDraft are lateinit and are only set there. Send runs the use case in a coroutine and
 * raises the shared isSending flag, which Save checks so it does not write a draft while a send is
 * in flight.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.message.MessageStore
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.AttachmentField.FieldSet
import com.melvinia.beacon.internal.store.AttachmentField.FieldUnset
import com.melvinia.beacon.internal.store.AttachmentEvent.AttachmentAdded
import com.melvinia.beacon.internal.store.AttachmentEvent.AttachmentRemoved
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.AttachmentState.Attached
import com.melvinia.beacon.internal.store.AttachmentState.Removed
import com.melvinia.beacon.internal.store.AttachmentState.MaxAttachmentsReached
import com.melvinia.beacon.internal.store.BeaconStore
import com.melvinia.beacon.internal.store.EventChannel
import com.melvinia.beacon.internal.store.ReplyInput.BodyChanged
import com.melvinia.beacon.internal.store.ReplyInput.Initialize
import com.melvinia.beacon.internal.store.ReplyInput.Save
import com.melvinia.beacon.internal.store.ReplyInput.Send
import com.melvinia.beacon.internal.store.ReplyState.Empty
import com.melvinia.beacon.internal.store.ReplyState.ReplyForm
import com.melvinia.beacon.internal.store.ReplyState.Sending
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewEvent.DraftChanged
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReplyViewModel(
        private val sendReplyUseCase: SendReplyUseCase,
        private val datastore: BeaconDatastore,
        private val draftsProvider: BeaconDraftsProvider,
        private val uiContext: CoroutineContext = Dispatchers.Main,
        private val ioContext: CoroutineContext = Dispatchers.IO
) : BeaconStore {

    /**
     * Never mutated in place: each action swaps in a copy, so any form already posted keeps its
     * values.
     */
    lateinit private var form: ReplyForm
    /**
     * Set once by Initialize with the stored draft. Save compares it with the current draft to
     * tell whether the text changed.
     */
    lateinit private var originalDraft: String
    /**
     * Volatile because the send coroutine writes the flag from ioContext while reduce reads it on
     * its caller's thread.
     */
    @Volatile
    private var isSending = false

    val viewState = MutableLiveData<ViewState>()
    override val viewEvents: EventChannel<ViewEvent> = EventChannel<ViewEvent>()
    override fun getLiveViewState(): LiveData<ViewState> = viewState

    override fun reduce(
            action: Action,
            previousState: ViewState
    ) {
        when (action) {
            is AttachmentAdded -> {
                // No more attachments once the limit is reached
                if (form.attachmentCount == MessageStore.getMaxAttachments()) {
                    return postViewState(MaxAttachmentsReached)
                } else {
                    form = form.copy(
                            attachments = form.attachments.toMutableMap().apply {
                                // toMutableMap copies the map, so the previous form's map is
                                // untouched. Adding an id that is already present replaces its
                                // entry.
                                put(action.attachment.id, Attached(FieldSet(action.attachment)))
                            }
                    ).run {
                        // Inside run, attachments is the new copy's map with the added attachment,
                        // so hasContent sees it.
                        copy(hasContent = hasContent(form.body, attachments))
                    }
                    postViewState(form)
                }
            }
            is AttachmentRemoved -> {
                form = form.copy(
                        attachments = form.attachments.toMutableMap().apply {
                            // The entry stays in the map, marked Removed, instead of being
                            // deleted. hasContent is carried over unchanged.
                            put(action.id, Removed(FieldUnset(action.id)))
                        },
                        hasContent = form.hasContent
                )
                postViewState(form)
            }
            is Initialize -> {
                // Any later Initialize only reposts the existing form. It ignores the new
                // conversationId and does not reread the draft.
                if (this::form.isInitialized) {
                    return postViewState(form)
                }
                val contactForm = datastore.contactFormOptions
                originalDraft = draftsProvider.conversationDraft(action.conversationId)
                // The body starts empty while the draft holds the stored text, and hasContent is
                // true whenever a stored draft exists.
                form = ReplyForm(contactForm, "", emptyMap(), originalDraft.isNotEmpty(), originalDraft)
                postViewState(form)
            }
            is BodyChanged -> {
                form = form.copy(body = action.text).run {
                    copy(hasContent = hasContent(action.text, form.attachments))
                }.run {
                    // The draft tracks the typed body. If the stored draft was "hi" and the user
                    // types "hi" again, Save posts DraftChanged(false).
                    copy(draft = action.text)
                }
                postViewState(form)
            }
            is Save -> {
                if (isSending) {
                    postViewState(Sending)
                } else {
                    // Persists the body carried by the action, not form.body.
                    draftsProvider.setConversationDraft(action.conversationId, action.body)
                    postViewEvent(DraftChanged(originalDraft != form.draft))
                }
            }
            is Send -> {
                // Checks the action's own data, not the form, so a body of only spaces with no
                // attachments posts Empty.
                if (action.attachments.isEmpty() && action.body.isBlank()) {
                    postViewState(Empty)
                } else {
                    GlobalScope.launch(uiContext) {
                        isSending = true
                        postViewState(Sending)
                        withContext(ioContext) {
                            // The use case's result is itself a ViewState and is posted as is.
                            // postValue allows posting from the IO thread.
                            sendReplyUseCase.send(action.conversationId, action.body, action.attachments)
                                    .apply {
                                        isSending = false
                                        postViewState(this)
                                    }
                        }
                    }
                }
            }
            else -> ViewState.Initial.also { postViewState(it) }
        }
    }

    private fun hasContent(body: String, attachments: Map<String, AttachmentState>): Boolean {
        // Any attachment entry counts, including a removed one.
        return attachments.isNotEmpty() || body.isNotBlank()
    }

    fun postViewEvent(viewEvent: ViewEvent) {
        // Events go to the separate viewEvents channel, not to viewState.
        viewEvents.postValue(viewEvent)
    }

    fun postViewState(viewState: ViewState) {
        this.viewState.postValue(viewState)
    }

}
