package com.melvinia.beacon.internal.store

import android.net.Uri
import android.webkit.MimeTypeMap
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconFormOptions
import com.melvinia.beacon.internal.model.emptyFormOptions
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import java.io.File

/** Actions of the send-message screen. */
sealed class BeaconViewModelAction : Action {
    object ScreenShown : BeaconViewModelAction()
    object AttachTapped : BeaconViewModelAction()
    object RetryLoad : BeaconViewModelAction()
    object Refresh : BeaconViewModelAction()
    data class Submit(val formContents: FormContents) : BeaconViewModelAction()
    data class SaveDraft(val formContents: FormContents) : BeaconViewModelAction()
    data class NameChanged(val name: String) : BeaconViewModelAction()
    data class SubjectChanged(val subject: String) : BeaconViewModelAction()
    data class MessageChanged(val message: String) : BeaconViewModelAction()
    data class EmailChanged(val email: String) : BeaconViewModelAction()
    data class CustomFieldChanged(val field: BeaconCustomField, val value: BeaconCustomFieldValue) : BeaconViewModelAction()
}

/** States of the send-message screen. */
sealed interface FormState {
    data class FormLoaded(
        val formOptions: BeaconFormOptions,
        val customFields: List<BeaconCustomField>,
        val contactForm: BeaconContactForm,
        val attachments: Map<String, AttachmentState>,
        val draft: MessageDraft,
        val isValid: Boolean,
        val initialValue: PreFilledForm,
        /** Custom field values typed so far, by field id. */
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
    ) : ViewState(), FormState

    /** The conversation was created. */
    object FinishedState : ViewState(), FormState
    /** The form could not be loaded. */
    class ErrorState(error: Throwable) : ViewState.ErrorState(error), FormState
    /** Sending failed; retry sends again. */
    class SendErrorState(error: Throwable) : ViewState.ErrorState(error), FormState
    /** An attachment could not be uploaded. */
    data class ErrorMessageState(val message: String?) : ViewState(), FormState
}

/** What the form holds when it is submitted or saved as a draft. */
data class FormContents(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val customFieldValues: Map<BeaconCustomField, BeaconCustomFieldValue> = emptyMap(),
    /** The attached files' URIs; on submit replaced by the ids the upload returned. */
    var attachments: List<String> = emptyList(),
    /** The attached files' URIs as the form held them. */
    val attachmentUris: List<String> = attachments
)

/** Which fields fail validation. */
data class MessageDraft(
    val nameError: Boolean,
    val subjectError: Boolean,
    val messageError: Boolean,
    val emailError: Boolean,
    val customFieldErrors: List<BeaconCustomField>
) {
    val isValid: Boolean
        get() = !nameError && !subjectError && !messageError && !emailError && customFieldErrors.isEmpty()
}

fun emptyMessageDraft() = MessageDraft(false, false, false, false, emptyList())

object FormDefaults {
    /** A form with nothing loaded yet. */
    fun empty() = FormState.FormLoaded(
        emptyFormOptions(), emptyList(), invalidBeaconContactForm(), emptyMap(), emptyMessageDraft(), false, emptyPreFilledForm()
    )
}

data class AttachmentMetadata(val size: Long)

/** A local file to be sent; [id] is its URI. */
data class Attachment(
    val id: String,
    val filename: String,
    val mimeType: String,
    val uri: String,
    val metadata: AttachmentMetadata
) {
    fun toFormAttachment(): String = uri

    companion object AttachmentFactory {
        fun create(file: File): Attachment {
            val uri = Uri.fromFile(file).toString()
            return Attachment(uri, file.name, mimeTypeOf(file.name), uri, AttachmentMetadata(file.length()))
        }

        fun mimeTypeOf(filename: String): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
    }
}

sealed class AttachmentField {
    data class FieldSet(val attachment: Attachment) : AttachmentField()
    data class FieldUnset(val id: String) : AttachmentField()
}

sealed class AttachmentEvent : Action {
    data class AttachmentAdded(val currentCount: Int, val attachment: Attachment) : AttachmentEvent()
    data class AttachmentRemoved(val id: String) : AttachmentEvent()
}

sealed interface AttachmentState {
    data class Attached(val data: AttachmentField) : AttachmentState
    data class Removed(val data: AttachmentField) : AttachmentState
    /** No more files may be attached. */
    object MaxAttachmentsReached : ViewState(), AttachmentState
    /** A file could not be attached. */
    object AttachmentFailed : ViewState(), AttachmentState
}

/** The files still attached in an attachment map. */
fun fromAttachments(attachments: Map<String, AttachmentState>): List<Attachment> =
    attachments.values.mapNotNull { ((it as? AttachmentState.Attached)?.data as? AttachmentField.FieldSet)?.attachment }
