/*
 * Covers the conversation list's paging and the reply composer's draft handling against the stub
 * API. Each test starts as a signed-out visitor with a new unique email, so only conversations
 * made inside the test belong to it; create posts one directly through BeaconApiClient and returns
 * its id. The last test builds ReplyViewModel by hand on a single-thread IO dispatcher held shut
 * by a latch, which keeps the store in Sending while a Save arrives.
 */
package com.melvinia.beacon.internal

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.CreateConversationRequest
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory.Screen
import com.melvinia.beacon.internal.domain.common.AttachmentUploader
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyViewModel
import com.melvinia.beacon.internal.domain.conversation.reply.SendReplyUseCase
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationsActions
import com.melvinia.beacon.internal.store.ConversationsState
import com.melvinia.beacon.internal.store.ReplyInput
import com.melvinia.beacon.internal.store.ReplyState
import com.melvinia.beacon.internal.store.ViewEvent
import com.selvolio.stubs.BeaconApiStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversationsAndReplyTest {

    /**
     * These getters build a new client and drafts provider on each use, so they see the email set
     * in setUp.
     */
    private val api get() = BeaconApiClient(Beacon.apiBaseUrl(), Beacon.datastore())
    private val drafts get() = BeaconDraftsProvider(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        freshVisitor()
        Beacon.datastore().email = uniqueEmail()
    }

    private fun create(subject: String) =
        api.createConversation(CreateConversationRequest("Sam", Beacon.datastore().email, subject, "About $subject", emptyMap(), emptyList())).id

    @Test
    fun pagesAppendAndConversationsWithoutThreadsAreLeftOut() {
        // Seven conversations in all; the agent-opened one has no threads, so it is left out of
        // every page the list shows.
        val ids = (1..6).map { create("Question $it") }
        BeaconApiStub.openByAgent(Beacon.datastore().email, "No thread yet")
        val vm = viewModel(Screen.CONVERSATIONS).apply { dispatch(ConversationsActions.Load) }

        val first = vm.viewState.awaitState<ConversationsState.Loaded>()
        // Newest first: the agent's empty conversation and the four latest make page one.
        assertEquals(ids.takeLast(4).reversed(), first.conversations.map { it.id })
        assertTrue(first.hasMore)

        vm.dispatch(ConversationsActions.LoadMore)
        // LoadMore appends the next page; waiting for hasMore to turn false means all six are
        // listed, newest first.
        val all = vm.viewState.await { it is ConversationsState.Loaded && !it.hasMore } as ConversationsState.Loaded
        assertEquals(ids.reversed(), all.conversations.map { it.id })
    }

    @Test
    fun savingADraftReportsWhetherItChangedAndSurvivesTheScreen() {
        val id = create("Draft")
        val vm = viewModel(Screen.COMPOSE_REPLY).apply { dispatch(ReplyInput.Initialize(id)) }
        vm.viewState.awaitState<ReplyState.ReplyForm>()
        vm.dispatch(ReplyInput.BodyChanged("Half written"))
        // Saving text that differs from the stored draft emits DraftChanged(true); saving the same
        // text again from a second screen emits DraftChanged(false).
        vm.dispatch(ReplyInput.Save(id, "Half written"))
        assertEquals(ViewEvent.DraftChanged(true), vm.viewEvents.await { true })

        val again = viewModel(Screen.COMPOSE_REPLY).apply { dispatch(ReplyInput.Initialize(id)) }
        val form = again.viewState.awaitState<ReplyState.ReplyForm>()
        assertEquals("Half written", form.draft)
        assertTrue(form.hasContent)
        again.dispatch(ReplyInput.Save(id, "Half written"))
        assertEquals(ViewEvent.DraftChanged(false), again.viewEvents.await { true })

        // Sending only whitespace takes the form to Empty.
        again.dispatch(ReplyInput.Send(id, "  ", emptyList()))
        again.viewState.await { it == ReplyState.Empty }
    }

    @Test
    fun aSaveWhileSendingWritesNoDraftAndTheSentReplyClearsIt() {
        val id = create("Sending")
        drafts.setConversationDraft(id, "Old draft")
        // The IO thread is held so the send is still under way when the user backs out.
        val gate = CountDownLatch(1)
        // The first task queued on the single IO thread blocks on the gate, so every later IO task
        // waits behind it until countDown.
        val io = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }.asCoroutineDispatcher()
        val datastore = Beacon.datastore()
        val store = ReplyViewModel(SendReplyUseCase(api, AttachmentUploader(api), datastore, drafts), datastore, drafts, Dispatchers.Main, io)
        val vm = BeaconViewModel(store)
        vm.dispatch(ReplyInput.Initialize(id))
        vm.dispatch(ReplyInput.Send(id, "Thanks, solved", emptyList()))
        vm.viewState.await { it == ReplyState.Sending }

        // A save that arrives during Sending leaves the stored draft as it was.
        vm.dispatch(ReplyInput.Save(id, "Thanks, solved"))
        assertEquals("Old draft", drafts.conversationDraft(id))
        gate.countDown()
        vm.viewState.await { it == ReplyState.Sent }
        // Once sent, the draft is an empty string and the stub's conversation ends with the
        // reply's body.
        assertEquals("", drafts.conversationDraft(id))
        assertEquals("Thanks, solved", BeaconApiStub.conversations.single { it.id == id }.threads.last().body)
    }
}
