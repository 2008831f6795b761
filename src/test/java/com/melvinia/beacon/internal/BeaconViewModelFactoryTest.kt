/*
 * Walks each view-model screen against the stub API. Each one is built from the factory for its
 * Screen, sent its load action, and its viewState is awaited until the expected state arrives.
 * Later steps use earlier results: the conversation created directly through BeaconApiClient is
 * the one the list, detail and reply screens then load. The chooser step flips a flag on the
 * shared stub, so it is restored in a finally block to keep later checks unaffected.
 */
package com.melvinia.beacon.internal

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.CreateConversationRequest
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory.Screen
import com.melvinia.beacon.internal.store.ArticleActions
import com.melvinia.beacon.internal.store.ArticleState
import com.melvinia.beacon.internal.store.BeaconViewModelAction
import com.melvinia.beacon.internal.store.ChooserActions
import com.melvinia.beacon.internal.store.ChooserStates
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.ConfigState
import com.melvinia.beacon.internal.store.ConversationActions
import com.melvinia.beacon.internal.store.ConversationState
import com.melvinia.beacon.internal.store.ConversationsActions
import com.melvinia.beacon.internal.store.ConversationsState
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.ReplyInput
import com.melvinia.beacon.internal.store.ReplyState
import com.melvinia.beacon.internal.store.SearchActions
import com.melvinia.beacon.internal.store.SearchState
import com.melvinia.beacon.internal.store.SuggestionsActions
import com.melvinia.beacon.internal.store.SuggestionsState
import com.melvinia.beacon.model.BeaconScreens
import com.selvolio.stubs.BeaconApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconViewModelFactoryTest {

    /**
     * Each test starts with the stub server running, a signed-out visitor and no saved
     * contact-form draft.
     */
    @Before
    fun setUp() = freshVisitor()

    @Test
    fun everyScreenLoadsFromTheApi() {
        val config = viewModel(Screen.CONFIG).apply { dispatch(ConfigActions.Load) }.viewState.awaitState<ConfigState.Loaded>()
        assertTrue(config.config.messaging.contactForm.showSubject)
        assertEquals(BeaconScreens.DEFAULT, config.selectedScreen.screen)

        // SEND_MESSAGE loads on RetryLoad rather than on a load action of its own.
        val form = viewModel(Screen.SEND_MESSAGE).apply { dispatch(BeaconViewModelAction.RetryLoad) }.viewState.awaitState<FormState.FormLoaded>()
        assertEquals(listOf("date", "dropdown", "singleline", "multiline", "number"), form.customFields.map { it.type.name })

        // While the stub reports chat available the chooser shows both options; with chat
        // unavailable the same Load leads straight to the message form.
        val chooser = viewModel(Screen.CHOOSER).apply { dispatch(ChooserActions.Load) }
        chooser.viewState.await { it == ChooserStates.ShowChooser }
        BeaconApiStub.chatAvailable = false
        try {
            chooser.dispatch(ChooserActions.Load)
            chooser.viewState.await { it == ChooserStates.OpenMessage }
        } finally {
            BeaconApiStub.chatAvailable = true
        }

        val search = viewModel(Screen.SEARCH).apply { dispatch(SearchActions.Search("ads")) }.viewState.awaitState<SearchState.Results>()
        assertEquals(listOf("art-3", "art-4"), search.articles.map { it.id })

        val article = viewModel(Screen.ARTICLE).apply { dispatch(ArticleActions.Load("art-4")) }.viewState.awaitState<ArticleState.Loaded>()
        assertEquals(listOf("art-3"), article.article.related.map { it.id })
        val suggestions = viewModel(Screen.SUGGESTIONS).apply { dispatch(SuggestionsActions.Load) }.viewState.awaitState<SuggestionsState.Loaded>()
        assertEquals(3, suggestions.suggestions.size)

        // A new unique email means the stub has no conversations for this visitor, so the first
        // load must end in Empty before one is created.
        Beacon.datastore().email = uniqueEmail()
        viewModel(Screen.CONVERSATIONS).apply { dispatch(ConversationsActions.Load) }.viewState.awaitState<ConversationsState.Empty>()
        // The conversation is created directly over the API, not through a screen, so the loads
        // that follow should find it.
        val id = BeaconApiClient(Beacon.apiBaseUrl(), Beacon.datastore())
            .createConversation(CreateConversationRequest("Sam", Beacon.datastore().email, "Billing", "Charged twice", emptyMap(), emptyList())).id
        val list = viewModel(Screen.CONVERSATIONS).apply { dispatch(ConversationsActions.Load) }.viewState.awaitState<ConversationsState.Loaded>()
        assertEquals(listOf(id), list.conversations.map { it.id })

        val conversation = viewModel(Screen.CONVERSATION).apply { dispatch(ConversationActions.Load(id)) }.viewState.awaitState<ConversationState.Loaded>()
        // single() also asserts that the new conversation holds exactly one thread, whose body is
        // the message sent at creation.
        assertEquals("Charged twice", conversation.conversation.threads.single().body)

        val reply = viewModel(Screen.COMPOSE_REPLY).apply { dispatch(ReplyInput.Initialize(id)) }.viewState.awaitState<ReplyState.ReplyForm>()
        assertTrue(reply.contactForm.allowAttachments)
    }
}
