/*
 * Drives the contact-form screen as a reducer: reduce maps each incoming action to one-off view
 * events or to new view states, which are posted through LiveData and an event channel. The loaded
 * form lives in the lateinit form field. loadForm fills it from the repository, the datastore
 * options and any saved draft or pre-filled form, and every later edit replaces it with a copy and
 * posts that copy again. Field edits update one error flag at a time, while Submit re-validates
 * everything, stores visitor details, uploads attachments and then creates the conversation.
 * Actions that read form assume loadForm has already completed.
 */
package com.melvinia.beacon.internal.domain.message

import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.domain.common.AttachmentException
import com.melvinia.beacon.internal.domain.common.AttachmentUploader
import com.melvinia.beacon.internal.domain.common.ResolveUrisToAttachmentUseCase
import com.melvinia.beacon.internal.extensions.MAX_ATTACHMENT_BYTES
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.Actions
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentField
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BeaconStore
import com.melvinia.beacon.internal.store.BeaconViewModelAction
import com.melvinia.beacon.internal.store.EventChannel
import com.melvinia.beacon.internal.store.FormContents
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.MessageDraft
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.emptyMessageDraft
import com.melvinia.beacon.internal.store.fromAttachments
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine contexts default to Main for posting state and IO for network work, and they can be
 * passed in to run the same flow on other dispatchers.
 */
internal class MessageStore(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val createConversation: CreateConversationUseCase,
    internal val attachmentUploader: AttachmentUploader,
    private val resolveUrisToAttachmentUseCase: ResolveUrisToAttachmentUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BeaconStore {

    companion object {
        /**
         * Exposes the limit of three attached files kept per form.
         */
        fun getMaxAttachments(): Int = MAX_ATTACHMENTS
        private const val MAX_ATTACHMENTS = 3

        /**
         * A saved draft takes precedence over a pre-filled form. Each is compared against the
         * empty form, so one equal to emptyPreFilledForm counts as absent and the next source is
         * tried.
         */
        private fun MessageStore.resolveInitialForm(): PreFilledForm =
            if (datastore.contactFormDraft != emptyPreFilledForm()) {
                this.datastore.contactFormDraft
            } else if (datastore.preFilledForm != emptyPreFilledForm()) {
                this.datastore.preFilledForm
            } else {
                emptyPreFilledForm()
            }

        private fun MessageStore.buildAttachmentMap(form: PreFilledForm) =
            mutableMapOf<String, AttachmentState>().apply {
                if (form.attachments.isNotEmpty()) {
                    // The index limit applies to the resolved list, not to the files kept. For
                    // example, if four files resolve and the second is too large, only the first
                    // and third are kept, because the fourth has index 3.
                    resolveUrisToAttachmentUseCase.resolve(form.attachments).forEachIndexed { index, attachment ->
                        // files of 10 MB or more are left out
                        if (index < MAX_ATTACHMENTS && attachment.metadata.size < MAX_ATTACHMENT_BYTES) {
                            put(attachment.id, AttachmentState.Attached(AttachmentField.FieldSet(attachment)))
                        }
                    }
                }
            }

        /**
         * Checks every field at once and returns whether the draft has no errors, together with
         * the draft holding each error flag. A custom field counts as complete only when its value
         * exists, differs from the empty value and is not blank, and only required fields are
         * reported.
         */
        private fun MessageStore.validateForm(values: FormContents): Pair<Boolean, MessageDraft> {
            val incompleteFields = ArrayList<BeaconCustomField>()
            values.customFieldValues.keys.forEach { customField ->
                val value = values.customFieldValues[customField]
                val isFieldComplete = value?.let {
                    it != emptyCustomFieldValue() && it.value.isNotBlank()
                } ?: false

                if (isFieldComplete.not() && customField.required) {
                    incompleteFields.add(customField)
                }
            }

            // A name already stored in the datastore makes the name field optional, and a
            // logged-in user is never asked for a valid email.
            val showNameError = datastore.name.isEmpty() && form.contactForm.showName && values.name.isBlank()
            val showSubjectError = form.contactForm.showSubject && values.subject.isBlank()
            val showMessageError = values.message.isBlank()
            val showEmailError = datastore.isLoggedIn().not() && values.email.isValidForEmail().not()

            val draft = MessageDraft(
                nameError = showNameError,
                subjectError = showSubjectError,
                messageError = showMessageError,
                emailError = showEmailError,
                customFieldErrors = incompleteFields
            )

            return draft.isValid to draft
        }

        /**
         * Visitors get both a valid email and a valid name stored, while other users only get
         * their name stored.
         */
        private fun MessageStore.persistVisitorDetails(email: String, name: String, isEmailValid: Boolean, isNameValid: Boolean) {
            if (datastore.isVisitor) {
                if (isEmailValid) saveEmail(email)
                if (isNameValid) saveName(name)
            } else {
                if (isNameValid) saveName(name)
            }
        }

        private fun MessageStore.applyValidation(draft: MessageDraft) {
            updateFormState(draft.isValid, draft)
        }
    }

    /**
     * Set by loadForm and then replaced by copies. Because it is lateinit, reading it before the
     * first load finishes throws.
     */
    private lateinit var form: FormState.FormLoaded

    /**
     * Holds the latest screen state, which the view observes through getLiveViewState.
     */
    private val viewState = MutableLiveData<ViewState>()
    /**
     * One-off events, such as showing loading or opening the file picker, go here instead of into
     * viewState.
     */
    private val events = EventChannel<ViewEvent>()

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is BeaconViewModelAction.ScreenShown -> postEvent(ViewEvent.ShowLoadingEvent)
            is BeaconViewModelAction.AttachTapped -> postEvent(ViewEvent.OpenFileSelector)

            is AttachmentEvent.AttachmentAdded -> {
                // Attached files are stored as Attached(FieldSet) entries, and removed ones stay
                // in the map as Removed(FieldUnset), so this counts only the files still
                // attached.
                val attachedCount = form.attachments.values.count { it is AttachmentState.Attached }
                // An equality check is enough because the branch below stops the count from
                // passing the limit. With three files attached, a fourth add posts
                // MaxAttachmentsReached and leaves form unchanged.
                if (attachedCount == MAX_ATTACHMENTS) {
                    postViewState(AttachmentState.MaxAttachmentsReached)
                } else {
                    // The map is copied before the put, so the previous form state is not changed
                    // in place. Adding the same id again replaces its entry.
                    form = form.copy(
                        attachments = form.attachments.toMutableMap()
                            .apply { put(action.attachment.id, AttachmentState.Attached(AttachmentField.FieldSet(action.attachment))) }
                    )
                    postViewState(form)
                }
            }

            is AttachmentEvent.AttachmentRemoved -> {
                // The entry is overwritten with a Removed marker instead of being deleted from the
                // map.
                form = form.copy(
                    attachments = form.attachments.toMutableMap()
                        .apply { put(action.id, AttachmentState.Removed(AttachmentField.FieldUnset(action.id))) }
                )
                postViewState(form)
            }

            is BeaconViewModelAction.RetryLoad -> loadForm()
            is BeaconViewModelAction.Refresh -> loadForm()
            is BeaconViewModelAction.Submit -> {
                // Runs on uiContext so state posts happen in order, and switches to ioContext only
                // for the upload and the conversation request.
                GlobalScope.launch(uiContext) {
                    postViewState(ViewState.Loading)
                    val values = action.formContents
                    val (isValid, draft) = validateForm(values)
                    if (isValid) {
                        try {
                            // Values already in the datastore take precedence: a logged-in user's
                            // stored email and any stored name are passed instead of what the form
                            // contains.
                            persistVisitorDetails(
                                email = if (datastore.isLoggedIn()) datastore.email else values.email,
                                name = if (datastore.name.isNotEmpty()) datastore.name else values.name,
                                isEmailValid = draft.emailError.not(),
                                isNameValid = draft.nameError.not()
                            )

                            // The upload must finish before createConversation runs. Its result is
                            // written into values, which is the same object as
                            // action.formContents, so the uploaded attachments reach
                            // createConversation through action.
                            withContext(ioContext) {
                                attachmentUploader.upload(fromAttachments(form.attachments))
                            }.also {
                                values.attachments = it
                            }

                            withContext(ioContext) {
                                createConversation(action)
                            }.also {
                                // Only a finished send clears the saved draft, and any other
                                // result leaves it for the next visit.
                                if (it == FormState.FinishedState) {
                                    datastore.clearContactFormDraft()
                                }
                                postViewState(it)
                            }
                        } catch (error: Throwable) {
                            // Attachment failures show their own message. Any other error is
                            // posted as a SendErrorState that carries the throwable.
                            if (error is AttachmentException) {
                                postViewState(FormState.ErrorMessageState(error.error.message))
                            } else {
                                postViewState(FormState.SendErrorState(error))
                            }
                        }
                    } else {
                        // Invalid input posts the form with every error flag from the full
                        // validation, replacing the Loading state posted above.
                        applyValidation(draft)
                    }
                }
            }

            is BeaconViewModelAction.SubjectChanged -> {
                // Each edit recomputes only its own error flag, keeps the other flags from the
                // current draft, and derives isValid from the updated draft.
                val showSubjectError = form.contactForm.showSubject && action.subject.isBlank()
                val draft = form.draft.copy(subjectError = showSubjectError)
                updateFormState(draft.isValid, draft)
            }

            is BeaconViewModelAction.NameChanged -> {
                val showNameError = form.contactForm.showName && action.name.isBlank()
                val draft = form.draft.copy(nameError = showNameError)
                updateFormState(draft.isValid, draft)
            }

            is BeaconViewModelAction.MessageChanged -> {
                val showMessageError = action.message.isBlank()
                val draft = form.draft.copy(messageError = showMessageError)
                updateFormState(draft.isValid, draft)
            }

            is BeaconViewModelAction.EmailChanged -> {
                // Uses the same email rule as validateForm, so logged-in users never see an email
                // error.
                val showEmailError = datastore.isLoggedIn().not() && action.email.isValidForEmail().not()
                val draft = form.draft.copy(emailError = showEmailError)
                updateFormState(draft.isValid, draft)
            }

            is BeaconViewModelAction.CustomFieldChanged -> {
                val field = action.field
                val value = action.value

                // The raw value is stored on the form before the error list is updated.
                form.customFieldValues[field.id] = value.value

                var draft = form.draft
                val draftCustomFields = form.draft.customFieldErrors

                // A required field that becomes empty is added to the error list once, matched by
                // id, and a filled field is removed from the list if present. For example,
                // clearing a required field twice yields one entry, and filling it again removes
                // that entry.
                if ((value == emptyCustomFieldValue() || value.value.isEmpty()) && field.required) {
                    val found = draftCustomFields.find { it.id == field.id }
                    if (found == null) {
                        val updatedCustomFields = draftCustomFields.toMutableList()
                        updatedCustomFields.add(field)
                        draft = form.draft.copy(customFieldErrors = updatedCustomFields)
                    }
                } else {
                    val found = draftCustomFields.find { it.id == field.id }
                    if (found != null) {
                        val updatedCustomFields = draftCustomFields.toMutableList()
                        updatedCustomFields.remove(found)
                        draft = form.draft.copy(customFieldErrors = updatedCustomFields)
                    }
                }

                updateFormState(draft.isValid, draft)
            }

            is BeaconViewModelAction.SaveDraft -> {
                // Skipped after a finished send, so the draft cleared at that point is not written
                // back.
                if (this.viewState.value == FormState.FinishedState) return
                action.formContents.let {
                    datastore.contactFormDraft = PreFilledForm(
                        it.name,
                        it.subject,
                        it.message,
                        it.attachments,
                        it.attachmentUris
                    )
                }
            }

            is Actions.DefaultAction -> postViewState(action.viewState)
            else -> postViewState(ViewState.Initial)
        }
    }

    private fun loadForm() {
        // Once the form is loaded, the cached form is posted again instead of being fetched, so
        // Refresh and RetryLoad reach the network only until the first load succeeds.
        if (this@MessageStore::form.isInitialized) {
            postViewState(form)
            return
        }
        GlobalScope.launch(uiContext) {
            try {
                postViewState(ViewState.Loading)

                // Options and custom fields are fetched one after the other. A failure in either,
                // or in resolving the initial form, is caught below and posted as ErrorState.
                val formOptions = withContext(ioContext) { repository.fetchFormOptions() }
                val customFields = withContext(ioContext) { repository.fetchCustomFields() }
                val messageOptions = datastore.contactFormOptions
                val initialForm = resolveInitialForm()
                val attachments = buildAttachmentMap(initialForm)

                // The form starts invalid with an empty draft, so no error flags show until the
                // user edits a field or submits.
                form = FormState.FormLoaded(
                    formOptions = formOptions,
                    customFields = customFields,
                    contactForm = messageOptions,
                    attachments = attachments,
                    draft = emptyMessageDraft(),
                    isValid = false,
                    initialValue = initialForm
                )

                postViewState(form)
            } catch (t: Throwable) {
                postViewState(FormState.ErrorState(t))
            }
        }
    }

    private fun saveEmail(email: String) {
        // Invalid addresses are ignored, which keeps any previous email in the datastore.
        if (email.isValidForEmail()) {
            datastore.email = email
        }
    }

    private fun saveName(name: String) {
        datastore.name = name
    }

    /**
     * Every field edit goes through here, so form and the posted state are always the same object.
     */
    private fun updateFormState(isValid: Boolean, draft: MessageDraft) {
        form = form.copy(draft = draft, isValid = isValid)
        postViewState(form)
    }

    override fun getLiveViewState(): MutableLiveData<ViewState> = viewState

    override val viewEvents: EventChannel<ViewEvent> get() = events

    fun postEvent(event: ViewEvent) {
        events.postValue(event)
    }

    /**
     * postValue can be called from any thread, but states posted before the main thread handles
     * them are merged and only the last one is delivered.
     */
    fun postViewState(viewState: ViewState) {
        this.viewState.postValue(viewState)
    }
}
