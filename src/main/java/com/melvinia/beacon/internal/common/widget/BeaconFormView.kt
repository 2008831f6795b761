/*
 * A LinearLayout that inflates a contact form (name, subject, message, email, custom fields and
 * attachments) and keeps it in step with each FormState.FormLoaded passed to bind. bind
 * reconfigures field visibility only when the contact form differs from the last one, prefills
 * text only when the initial values change, and rebinds attachments only when their map changes.
 * It always forwards the state to the custom fields and shows required or invalid errors from the
 * draft. Text watchers report each edit through the caller's callbacks and clear that field's
 * error once it has text. isValid and collectFormData read the live field contents at submit time.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.FormContents
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.MessageDraft
import com.melvinia.beacon.internal.store.emptyMessageDraft
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R

internal class BeaconFormView : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflates the form's children into this layout, so the lazy findViewById lookups below
        // only find their views after this call.
        View.inflate(context, R.layout.hs_beacon_view_form, this)
        val messageNumberOfLines = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
        // While a finger is down, the parent is asked not to intercept, so a long message can
        // scroll inside its own field.
        message.setOnTouchListener { view, motionEvent ->
            view.parent.requestDisallowInterceptTouchEvent(true)

            // Lifting the finger hands touch interception back to the parent, so the enclosing
            // container can scroll again.
            if (motionEvent.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
            if (message.lineCount <= messageNumberOfLines) {
                // Too few lines to scroll in the EditText: the parent keeps the gesture, and the
                // field still gets the event so a tap focuses it.
                view.parent.requestDisallowInterceptTouchEvent(false)
            }

            // Returning false leaves the event unconsumed, so the EditText still handles the
            // cursor, selection and its own scrolling.
            false
        }

        nameInputLayout.apply {
            hint = stringResolver.nameHint()
        }
        subjectInputLayout.apply {
            hint = stringResolver.subjectHint()
        }
        messageInputLayout.apply {
            hint = stringResolver.messageHint()
        }
        emailInputLayout.apply {
            hint = stringResolver.emailHint()
        }
    }

    /**
     * Resolved on first use from the component tied to this view's context.
     */
    private val stringResolver: BeaconStringResolver by lazy {
        BeaconComponent.from(context).stringResolver()
    }

    /**
     * Each lazy lookup runs findViewById once and keeps that result for the life of the view.
     */
    private val name by lazy { findViewById<EditText>(R.id.beacon_message_form_name) }

    private val subject by lazy { findViewById<EditText>(R.id.message_subject) }

    private val message by lazy { findViewById<EditText>(R.id.message_field) }

    private val email by lazy { findViewById<EditText>(R.id.beacon_item_email) }

    private val nameInputLayout by lazy { findViewById<TextInputLayout>(R.id.beacon_message_form_name_input_layout) }

    private val subjectInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_subject_input_layout) }

    private val messageInputLayout by lazy { findViewById<TextInputLayout>(R.id.beacon_message_form_message_input_layout) }

    private val emailInputLayout by lazy { findViewById<TextInputLayout>(R.id.beacon_item_email_input_layout) }

    private val customFields by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.beacon_message_form_custom_fields) }

    private val attachments by lazy { findViewById<BeaconAttachmentsView>(R.id.beacon_message_form_attachments_section) }

    /**
     * These four fields hold the last bound values, and bind and showMissingFields compare against
     * them to skip work that would repeat.
     */
    private var contactForm: BeaconContactForm = invalidBeaconContactForm()
    private var missingFields: MessageDraft = emptyMessageDraft()
    private var attachmentStates: Map<String, AttachmentState> = emptyMap()
    private var preFilledForm: PreFilledForm = emptyPreFilledForm()

    /**
     * Only sets errors and never clears them, since clearing happens in clearErrorOnChange as the
     * user types. A flagged field gets the required error only while it is empty.
     */
    fun showMissingFields(missingFields: MessageDraft) {
        // Skip when nothing changed.
        if (this.missingFields == missingFields) {
            return
        }
        this.missingFields = missingFields

        val fieldRequired = stringResolver.fieldRequiredError()
        if (missingFields.nameError) {
            if (name.text.isEmpty()) {
                nameInputLayout.error = fieldRequired
            }
        }
        if (missingFields.subjectError) {
            if (subject.text.isEmpty()) {
                subjectInputLayout.error = fieldRequired
            }
        }
        if (missingFields.messageError) {
            if (message.text.isEmpty()) {
                messageInputLayout.error = fieldRequired
            }
        }
        // For a flagged email field, an empty value gets the required error, while text such as
        // "abc" that fails isValidForEmail gets the invalid-email error instead.
        if (missingFields.emailError) {
            if (email.text.isEmpty()) {
                emailInputLayout.error = fieldRequired
            } else if (!email.text.toString().isValidForEmail()) {
                emailInputLayout.error = stringResolver.invalidEmailError()
            }
        }
    }

    /**
     * Name and subject are required only when the contact form shows them, and message is always
     * required. A logged-in user passes the email check even with an empty field, while anyone
     * else needs text that passes isValidForEmail.
     */
    fun isValid(): Boolean {
        return (
            (!contactForm.showName || !name.text.isEmpty()) &&
                (!contactForm.showSubject || !subject.text.isEmpty()) &&
                !message.text.isEmpty() &&
                (Beacon.isLoggedIn() || email.text.toString().isValidForEmail()) &&
                customFields.areRequiredFieldsValid()
            )
    }

    fun bind(
        state: FormState.FormLoaded,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit,
        customFieldsDataChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        isAuthenticatedOrPreAuthEnabled: Boolean,
        shouldShowActualEmailField: Boolean
    ) {
        val form = state.contactForm
        // Visibility setup and text watchers run only when the contact form differs from the last
        // bound one.
        if (contactForm != form) {
            // Skip when nothing changed.
            contactForm = form

            // A hidden email field takes no stored value. When the field is shown, a logged-in
            // user whose caller passed isAuthenticatedOrPreAuthEnabled gets the stored email
            // filled in.
            if (!shouldShowActualEmailField) {
                emailInputLayout.hide()
            } else if (isAuthenticatedOrPreAuthEnabled && Beacon.isLoggedIn()) {
                email.setText(Beacon.datastore().email)
            }

            if (form.showName) {
                setupNameTextFieldWhenItHasToBeShowedUp(isAuthenticatedOrPreAuthEnabled)
            } else {
                nameInputLayout.hide()
            }

            if (form.showSubject) {
                subjectInputLayout.show()
            } else {
                subjectInputLayout.hide()
            }

            // Notify data changes and clean up errors from text fields once they have text
            name.afterTextChanged { nameDataChanged.clearErrorOnChange(nameInputLayout, it) }
            subject.afterTextChanged { subjectDataChanged.clearErrorOnChange(subjectInputLayout, it) }
            message.afterTextChanged { messageDataChanged.clearErrorOnChange(messageInputLayout, it) }
            email.afterTextChanged { emailDataChanged.clearErrorOnChange(emailInputLayout, it) }
        }

        // prefill the contact form if there are prefill values
        if (preFilledForm != state.initialValue) {
            state.initialValue.apply {
                if (name.isNotEmpty()) {
                    this@BeaconFormView.name.setText(this.name)
                }
                if (subject.isNotEmpty()) {
                    this@BeaconFormView.subject.setText(this.subject)
                }
                if (message.isNotEmpty()) {
                    this@BeaconFormView.message.setText(this.message)
                }
            }
            preFilledForm = state.initialValue
        }
        // Custom fields get every state and do their own handling of it.
        customFields.bindState(state, customFieldsDataChanged)
        // Runs on every bind, and the equality check inside showMissingFields skips drafts that
        // did not change.
        showMissingFields(state.draft)

        // Observe changes so we can map the upload status into the View
        if (attachmentStates != state.attachments) {
            // Skip when nothing changed.
            attachmentStates = state.attachments

            // Any change to the map binds every entry again, and attached and removed files
            // are bound the same way.
            state.attachments.values.forEach { attachmentState ->
                when (attachmentState) {
                    is AttachmentState.Removed -> attachments.bindAttachment(attachmentState.data, itemClick, deleteClick)
                    is AttachmentState.Attached -> attachments.bindAttachment(attachmentState.data, itemClick, deleteClick)
                    else -> Unit
                }
            }
        }
    }

    /**
     * The isVisitor flag receives isAuthenticatedOrPreAuthEnabled from bind. When it is true, the
     * name field is shown and filled from the datastore. Otherwise the field is shown empty only
     * when no name is stored, and hidden when one is. This toggles the EditText itself, not its
     * input layout.
     */
    private fun setupNameTextFieldWhenItHasToBeShowedUp(isVisitor: Boolean) {
        if (isVisitor) {
            name.show()
            name.setText(Beacon.datastore().name)
        } else if (Beacon.datastore().name.isEmpty()) {
            name.show()
        } else {
            name.hide()
        }
    }

    /**
     * Copies the raw text of every field without validating it, so callers check isValid first
     * when they need a complete form.
     */
    fun collectFormData(): FormContents {
        return FormContents(
            name = name.text.toString(),
            subject = subject.text.toString(),
            message = message.text.toString(),
            email = email.text.toString(),
            customFieldValues = customFields.getFieldValues(),
            attachments = attachments.attachments.map {
                it.toFormAttachment()
            }
        )
    }

    /**
     * Delegates to the attachments section, which holds the attachment list.
     */
    fun getAttachmentCount(): Int = attachments.attachmentCount()

    /**
     * Runs the field's change callback first, then removes the error only when the new text is
     * non-empty. Deleting the text does not bring the error back; that waits for the next
     * showMissingFields.
     */
    private fun (() -> Unit).clearErrorOnChange(
        inputLayout: TextInputLayout,
        value: Editable
    ) {
        this()
        if (value.isNotEmpty()) inputLayout.error = null
    }
}
