/*
 * Declares, screen by screen, the actions a screen dispatches to its store and the states the
 * store may post back. Each action family extends Action, so BeaconViewModel.dispatch can hand it
 * to reduce. Each state extends ViewState, so it can travel on the state LiveData, and also
 * implements a per-screen marker interface, so a screen can match its own states next to the
 * shared Loading and ErrorState.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.model.BeaconArticle
import com.melvinia.beacon.internal.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import java.io.File

// Chooser screen
sealed class ChooserActions : Action {
    object Load : ChooserActions()
}

/**
 * The chooser's states carry no data, so which object is posted is the whole decision.
 */
sealed interface ChooserStates {
    /** Chat is on offer: the user picks message or chat. */
    object ShowChooser : ViewState(), ChooserStates
    /** Only messaging is on offer: go straight to the contact form. */
    object OpenMessage : ViewState(), ChooserStates
}

// Reply composer
sealed class ReplyInput : Action {
    data class Initialize(val conversationId: String) : ReplyInput()
    data class BodyChanged(val text: String) : ReplyInput()
    data class Save(val conversationId: String, val body: String) : ReplyInput()
    /**
     * Attachments travel here as Attachment objects, while ReplyForm keeps them as AttachmentState
     * entries keyed by string.
     */
    data class Send(val conversationId: String, val body: String, val attachments: List<Attachment>) : ReplyInput()
}

sealed interface ReplyState {
    data class ReplyForm(
        val contactForm: BeaconContactForm,
        val body: String,
        val attachments: Map<String, AttachmentState>,
        val hasContent: Boolean,
        val draft: String,
        val isSending: Boolean = false
    ) : ViewState(), ReplyState {
        /**
         * Counts only Attached entries, so Removed entries and the MaxAttachmentsReached and
         * AttachmentFailed markers are skipped; for example, two Attached entries and one Removed
         * give 2.
         */
        val attachmentCount: Int
            get() = attachments.values.count { it is AttachmentState.Attached }
    }

    object Sending : ViewState(), ReplyState
    /** Nothing to send: the body is blank and nothing is attached. */
    object Empty : ViewState(), ReplyState
    object Sent : ViewState(), ReplyState
    /**
     * Extends ViewState.ErrorState, so a renderer that matches the shared ErrorState also catches
     * reply failures.
     */
    class Error(error: Throwable) : ViewState.ErrorState(error), ReplyState
}

// Previous messages
sealed class ConversationsActions : Action {
    /** Loads the first page. */
    object Load : ConversationsActions()
    /** Appends the next page. */
    object LoadMore : ConversationsActions()
}

sealed interface ConversationsState {
    /**
     * Keeps docsEnabled even when there are no conversations to list.
     */
    data class Empty(val docsEnabled: Boolean) : ViewState(), ConversationsState
    /**
     * hasMore tells the screen whether another page can be asked for with LoadMore.
     */
    data class Loaded(
        val conversations: List<BeaconConversationPreview>,
        val docsEnabled: Boolean,
        val hasMore: Boolean
    ) : ViewState(), ConversationsState
}

// One conversation
sealed class ConversationActions : Action {
    data class Load(val conversationId: String) : ConversationActions()
    data class DownloadAttachment(val url: String, val filename: String) : ConversationActions()
}

sealed interface ConversationState {
    data class Loaded(val conversation: BeaconConversation, val draft: String) : ViewState(), ConversationState
    data class AttachmentDownloaded(val file: File) : ViewState(), ConversationState
}

// Config (the Beacon's entry screen)
sealed class ConfigActions : Action {
    object Load : ConfigActions()
}

sealed interface ConfigState {
    /**
     * BeaconActivity routes on selectedScreen.screen, the screen the Beacon was asked to open on.
     */
    data class Loaded(val config: BeaconConfig, val selectedScreen: BeaconScreenSelector) : ViewState(), ConfigState
}

// Suggested articles
sealed class SuggestionsActions : Action {
    object Load : SuggestionsActions()
}

sealed interface SuggestionsState {
    data class Loaded(val suggestions: List<BeaconArticleSuggestion>) : ViewState(), SuggestionsState
    object Empty : ViewState(), SuggestionsState
}

// Article search
sealed class SearchActions : Action {
    data class Search(val term: String) : SearchActions()
    /**
     * LoadMore carries no term; Results keeps the term alongside the articles of the page.
     */
    object LoadMore : SearchActions()
}

sealed interface SearchState {
    data class Results(val term: String, val articles: List<BeaconArticleSuggestion>, val hasMore: Boolean) : ViewState(), SearchState
    data class NoResults(val term: String) : ViewState(), SearchState
}

// One article
sealed class ArticleActions : Action {
    data class Load(val articleId: String) : ArticleActions()
}

sealed interface ArticleState {
    data class Loaded(val article: BeaconArticle) : ViewState(), ArticleState
}
