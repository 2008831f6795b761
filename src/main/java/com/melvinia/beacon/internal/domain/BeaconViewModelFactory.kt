/*
 * Builds the view model for one screen, which is chosen once when the factory is constructed. It
 * wires the shared datastore, repository, API clients, tracker and drafts provider into that
 * screen's store or use cases. Every branch wraps its result in a BeaconViewModel; for
 * COMPOSE_REPLY the wrapped object is a ReplyViewModel. Within one factory, all branches receive
 * the same dependency instances, except attachment uploaders, which are built fresh on each call.
 * A factory serves a single screen, so each screen needs its own factory.
 */
package com.melvinia.beacon.internal.domain

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.BeaconChatApiClient
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.domain.article.ArticleStore
import com.melvinia.beacon.internal.domain.common.AttachmentUploader
import com.melvinia.beacon.internal.domain.common.AttachmentsService
import com.melvinia.beacon.internal.domain.common.ConversationAttachments
import com.melvinia.beacon.internal.domain.common.ResolveUrisToAttachmentUseCase
import com.melvinia.beacon.internal.domain.chat.BeaconChatDatastore
import com.melvinia.beacon.internal.domain.config.ConfigStore
import com.melvinia.beacon.internal.domain.config.GetConfigUseCase
import com.melvinia.beacon.internal.domain.conversation.ConversationStore
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyViewModel
import com.melvinia.beacon.internal.domain.conversation.reply.SendReplyUseCase
import com.melvinia.beacon.internal.domain.conversations.ConversationsLoader
import com.melvinia.beacon.internal.domain.conversations.ConversationsStore
import com.melvinia.beacon.internal.domain.message.CreateConversationUseCase
import com.melvinia.beacon.internal.domain.message.MessageStore
import com.melvinia.beacon.internal.domain.search.SearchStore
import com.melvinia.beacon.internal.domain.send.ChooserStore
import com.melvinia.beacon.internal.domain.send.ChooserUseCase
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsStore
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsUseCase
import com.melvinia.beacon.internal.push.PushSubscriptionDelegate
import com.melvinia.beacon.internal.store.BeaconViewModel

/**
 * Holds all dependencies any screen might need; each create call passes on only the ones its
 * screen's branch uses.
 */
class BeaconViewModelFactory(
    private val screen: Screen,
    private val datastore: BeaconDatastore,
    private val apiClient: BeaconApiClient,
    private val repository: BeaconRepository,
    private val tracker: BeaconTracker,
    private val attachmentsService: AttachmentsService,
    private val draftsProvider: BeaconDraftsProvider,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val chatApiClient: BeaconChatApiClient,
    private val chatDatastore: BeaconChatDatastore,
    private val appContext: Context
) : ViewModelProvider.Factory {

    /**
     * modelClass is not consulted: the screen alone decides what is built, and the cast to T is
     * unchecked, so a type mismatch shows up only where the caller uses the result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        // Used as an expression, this when must cover every Screen value, so adding an enum value
        // without a branch stops compilation.
        return when (screen) {
            // The datastore reaches config loading twice: once inside GetConfigUseCase and once
            // directly through ConfigStore.
            Screen.CONFIG -> BeaconViewModel(
                ConfigStore(GetConfigUseCase(datastore, repository, apiClient), datastore)
            )
            Screen.SUGGESTIONS -> BeaconViewModel(
                SuggestionsStore(
                    SuggestionsUseCase(datastore, repository)
                )
            )
            Screen.SEARCH -> BeaconViewModel(SearchStore(repository, tracker))
            // Sending a message needs the most wiring: conversation creation with push
            // subscription and tracking, a new uploader, and URI resolution backed by the
            // application context.
            Screen.SEND_MESSAGE -> BeaconViewModel(
                MessageStore(
                    datastore,
                    repository,
                    CreateConversationUseCase(
                        apiClient,
                        pushSubscriptionDelegate,
                        datastore,
                        tracker
                    ),
                    createAttachmentUploader(),
                    ResolveUrisToAttachmentUseCase(appContext)
                )
            )
            Screen.ARTICLE -> BeaconViewModel(
                ArticleStore(repository, tracker)
            )
            // The store and its loader receive the same datastore instance.
            Screen.CONVERSATIONS -> BeaconViewModel(
                ConversationsStore(datastore, ConversationsLoader(datastore, repository))
            )
            // Attachments go through a ConversationAttachments wrapper around the shared service,
            // and drafts come from the same provider that the reply branch uses.
            Screen.CONVERSATION -> BeaconViewModel(
                ConversationStore(
                    repository,
                    ConversationAttachments(attachmentsService),
                    draftsProvider
                )
            )
            // Both the reply use case and ReplyViewModel get the same datastore and
            // draftsProvider; the uploader is new for this call.
            Screen.COMPOSE_REPLY -> BeaconViewModel(
                ReplyViewModel(
                    SendReplyUseCase(apiClient, createAttachmentUploader(), datastore, draftsProvider),
                    datastore,
                    draftsProvider
                )
            )
            // CHOOSER is the only branch that passes chatApiClient on.
            Screen.CHOOSER -> BeaconViewModel(
                ChooserStore(
                    ChooserUseCase(repository, chatApiClient)
                )
            )
        } as T
    }

    /**
     * Returns a new AttachmentUploader on every call, so the send-message and reply screens never
     * share one.
     */
    private fun createAttachmentUploader() = AttachmentUploader(apiClient)

    /**
     * Each value selects one branch of create, and a factory stays bound to its value for its
     * whole lifetime.
     */
    enum class Screen {
        CONFIG,
        SUGGESTIONS,
        SEARCH,
        SEND_MESSAGE,
        ARTICLE,
        CONVERSATIONS,
        CONVERSATION,
        COMPOSE_REPLY,
        CHOOSER,
    }
}
