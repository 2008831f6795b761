/*
 * Exercises the send-message form's store: validation, drafts, attachments, submission and two
 * failure paths. setUp loads the config first, and loaded then builds a SEND_MESSAGE view model,
 * dispatches RetryLoad and returns it paired with the first FormLoaded state. Attachment files are
 * made in the app's files directory with a set length, so size checks can be hit without writing
 * content. Results are checked on the store's states and on what the stub API and the datastore
 * hold afterwards.
 */
package com.melvinia.beacon.internal

import android.net.Uri
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.BeaconChatApiClient
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory.Screen
import com.melvinia.beacon.internal.domain.chat.BeaconChatDatastore
import com.melvinia.beacon.internal.domain.common.AttachmentsService
import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.push.PushSubscriptionDelegate
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.BeaconViewModelAction
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.ConfigState
import com.melvinia.beacon.internal.store.FormContents
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.MessageDraft
import com.melvinia.beacon.internal.store.emptyMessageDraft
import com.melvinia.beacon.internal.store.fromAttachments
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.selvolio.stubs.BeaconApiStub
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {

    private val datastore get() = Beacon.datastore()

    @Before
    fun setUp() {
        freshVisitor()
        // The Beacon loads its config when it opens; the form's name and subject rules come from it.
        viewModel(Screen.CONFIG).apply { dispatch(ConfigActions.Load) }.viewState.awaitState<ConfigState.Loaded>()
    }

    /**
     * The default argument builds a fresh view model from the shared component; the last test
     * passes in one from its own factory.
     */
    private fun loaded(vm: BeaconViewModel = viewModel(Screen.SEND_MESSAGE)) =
        vm to vm.apply { dispatch(BeaconViewModelAction.RetryLoad) }.viewState.awaitState<FormState.FormLoaded>()

    /**
     * setLength gives the file size bytes, 3 by default, without writing any data; reusing a name
     * reuses the file.
     */
    private fun file(name: String, size: Long = 3) =
        File(RuntimeEnvironment.getApplication().filesDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /**
     * Contents meant to pass validation: a name, subject, message and the given email.
     */
    private fun valid(email: String) = FormContents("Sam", "Refund", "Please refund", email)

    @Test
    fun submitWithMissingFieldsFlagsEachAndSendsNothing() {
        val (vm, form) = loaded()
        val plan = form.customFields.single { it.required }
        val before = BeaconApiStub.conversations.size
        // An empty name, blank subject, empty message, malformed email and an empty required
        // field, all in one submit.
        vm.dispatch(BeaconViewModelAction.Submit(FormContents("", " ", "", "not-an-email", mapOf(plan to emptyCustomFieldValue()))))
        // Waits past the first FormLoaded, whose draft is still emptyMessageDraft, for the state
        // carrying the validation results.
        val checked = vm.viewState.await { it is FormState.FormLoaded && it.draft != emptyMessageDraft() } as FormState.FormLoaded
        // All four text-field flags are set and the required custom field is the only entry in the
        // error list.
        assertEquals(MessageDraft(true, true, true, true, listOf(plan)), checked.draft)
        assertFalse(checked.isValid)
        // Nothing reaches the stub and no email is saved to the datastore.
        assertEquals(before, BeaconApiStub.conversations.size)
        assertEquals("", datastore.email)
    }

    @Test
    fun savedDraftWinsOverThePrefilledForm() {
        datastore.preFilledForm = PreFilledForm("Host", "", "", emptyList(), emptyList())
        val (vm, _) = loaded()
        // The saved draft's name wins over the prefilled one on the next load; once the draft is
        // cleared the prefilled name shows again.
        vm.dispatch(BeaconViewModelAction.SaveDraft(FormContents("Typed", "S", "M", "")))
        assertEquals("Typed", loaded().second.initialValue.name)
        datastore.clearContactFormDraft()
        assertEquals("Host", loaded().second.initialValue.name)
    }

    @Test
    fun attachmentsStopAtTheLimitAndLargeFilesAreLeftOut() {
        // Of the four prefilled files only a.txt and b.txt load; the 10485760-byte file is left
        // out.
        val files = listOf(file("big.bin", 10485760L), file("a.txt"), file("b.txt"), file("c.txt"))
        datastore.preFilledForm = PreFilledForm("", "", "", files.map { Uri.fromFile(it).toString() }, emptyList())
        val (vm, form) = loaded()
        assertEquals(listOf("a.txt", "b.txt"), fromAttachments(form.attachments).map { it.filename })

        val d = Attachment.create(file("d.txt"))
        // A third attachment is accepted, and a fourth is refused with MaxAttachmentsReached.
        vm.dispatch(AttachmentEvent.AttachmentAdded(2, d))
        vm.viewState.await { it is FormState.FormLoaded && fromAttachments(it.attachments).size == 3 }
        vm.dispatch(AttachmentEvent.AttachmentAdded(3, Attachment.create(file("e.txt"))))
        vm.viewState.await { it == AttachmentState.MaxAttachmentsReached }

        // Removing one by its id frees a slot, so the next file is accepted and appended after the
        // remaining two.
        vm.dispatch(AttachmentEvent.AttachmentRemoved(d.id))
        vm.dispatch(AttachmentEvent.AttachmentAdded(2, Attachment.create(file("e.txt"))))
        val last = vm.viewState.await { it is FormState.FormLoaded && fromAttachments(it.attachments).any { a -> a.filename == "e.txt" } }
        assertEquals(listOf("a.txt", "b.txt", "e.txt"), fromAttachments((last as FormState.FormLoaded).attachments).map { it.filename })
    }

    @Test
    fun requiredCustomFieldErrorFollowsItsValue() {
        val (vm, form) = loaded()
        val plan = form.customFields.single { it.required }
        val device = form.customFields.first { !it.required }
        // Clearing an optional field adds no error; clearing the required one puts exactly that
        // field in customFieldErrors.
        vm.dispatch(BeaconViewModelAction.CustomFieldChanged(device, emptyCustomFieldValue()))
        vm.dispatch(BeaconViewModelAction.CustomFieldChanged(plan, emptyCustomFieldValue()))
        val emptied = vm.viewState.await { it is FormState.FormLoaded && it.draft.customFieldErrors == listOf(plan) } as FormState.FormLoaded
        assertFalse(emptied.isValid)
        // Giving it a value removes the error and records the value under the field's id.
        vm.dispatch(BeaconViewModelAction.CustomFieldChanged(plan, BeaconCustomFieldValue(plan.id, "22")))
        val filled = vm.viewState.await { it is FormState.FormLoaded && it.draft.customFieldErrors.isEmpty() } as FormState.FormLoaded
        assertEquals("22", filled.customFieldValues[plan.id])
        assertTrue(filled.isValid)
    }

    @Test
    fun submitCreatesTheConversationAndClearsTheDraft() {
        val (vm, form) = loaded()
        val plan = form.customFields.single { it.required }
        val email = uniqueEmail()
        vm.dispatch(AttachmentEvent.AttachmentAdded(0, Attachment.create(file("log.txt"))))
        // The draft is saved before submitting so the test can show that a successful submit
        // clears it.
        vm.dispatch(BeaconViewModelAction.SaveDraft(valid(email)))
        vm.dispatch(BeaconViewModelAction.Submit(valid(email).copy(customFieldValues = mapOf(plan to BeaconCustomFieldValue(plan.id, "22")))))
        vm.viewState.await { it == FormState.FinishedState }

        val created = BeaconApiStub.conversations.single { it.owner == email }
        // Custom fields reach the API keyed by the field id as a string; the thread's single
        // attachment id is looked up in the stub to find its file name.
        assertEquals(mapOf("2" to "22"), created.customFields)
        assertEquals("log.txt", BeaconApiStub.attachments.getValue(created.threads.single().attachments.single()).first)
        // A successful submit stores the email and resets the draft to emptyPreFilledForm.
        assertEquals(email, datastore.email)
        assertEquals(emptyPreFilledForm(), datastore.contactFormDraft)
    }

    @Test
    fun failedUploadAndFailedSendKeepTheFormWithTheirOwnStates() {
        val (vm, _) = loaded()
        val gone = file("gone.txt")
        vm.dispatch(AttachmentEvent.AttachmentAdded(0, Attachment.create(gone)))
        // Deleting the file after adding it makes its upload fail on submit, giving
        // ErrorMessageState.
        gone.delete()
        vm.dispatch(BeaconViewModelAction.Submit(valid(uniqueEmail())))
        vm.viewState.awaitState<FormState.ErrorMessageState>()

        // The API is out of reach for sending, while the form itself loads.
        val context = RuntimeEnvironment.getApplication()
        val api = BeaconApiClient(Beacon.apiBaseUrl(), datastore)
        // The down client serves every API role except BeaconRepository and the chat client, which
        // keep the working one, so the form loads while sending fails.
        val down = BeaconApiClient("http://127.0.0.1:9/beacon/v1/", datastore)
        val factory = BeaconViewModelFactory(
            Screen.SEND_MESSAGE, datastore, down, BeaconRepository(api, datastore), BeaconTracker(down),
            AttachmentsService(context, down), BeaconDraftsProvider(context), PushSubscriptionDelegate(datastore, down),
            BeaconChatApiClient(Beacon.apiBaseUrl(), datastore), BeaconChatDatastore(), context
        )
        val (offline, _) = loaded(factory.create(BeaconViewModel::class.java))
        offline.dispatch(BeaconViewModelAction.SaveDraft(valid("kept@example.com")))
        offline.dispatch(BeaconViewModelAction.Submit(valid("kept@example.com")))
        offline.viewState.awaitState<FormState.SendErrorState>()
        // After the failed send the saved draft's message is still there.
        assertEquals("Please refund", datastore.contactFormDraft.message)
    }
}
