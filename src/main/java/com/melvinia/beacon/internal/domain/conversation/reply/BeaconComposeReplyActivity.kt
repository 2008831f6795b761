/*
 * Screen for writing a reply to an existing conversation, with optional attachments, sent through
 * a shared view model. onCreate inflates the layout, then wires the bottom sheet, the
 * outside-touch listener, header text, a body text watcher and the observers; only a fresh start
 * dispatches Initialize with the conversation id taken from the launching intent. The view model
 * answers with states drawn by render and events handled by handleEvent. The screen finishes after
 * a Sent state or a DraftChanged event; back press only asks for a draft save. Files picked
 * elsewhere return through onActivityResult and are dispatched as AttachmentAdded.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.message.MessageStore
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.extensions.handleAttachment
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFileFromUri
import com.melvinia.beacon.internal.extensions.openFileSelector
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentEvent
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ReplyInput
import com.melvinia.beacon.internal.store.ReplyState
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    private val composeContainer by lazy {
        findViewById<ScrollView>(R.id.compose_reply_container)
    }

    private val message by lazy {
        findViewById<AppCompatEditText>(R.id.beacon_send_reply_message)
    }

    private val heading by lazy {
        findViewById<TextView>(R.id.beacon_send_reply_heading)
    }

    private val composerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }

    private val attachmentView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }

    private val beaconLoading by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_message_loading)
    }

    private val beaconMessage by lazy {
        findViewById<BeaconMessageView>(R.id.beacon_message_error_view)
    }

    /**
     * The factory is chosen for the COMPOSE_REPLY screen, and the provider scopes the view model
     * to this activity so it outlives configuration changes; that is why onCreate skips Initialize
     * when restoring state.
     */
    private val viewModel by lazy {
        ViewModelProviders
            .of(this, BeaconComponent.from(this).viewModelFactory(BeaconViewModelFactory.Screen.COMPOSE_REPLY))
            .get(BeaconViewModel::class.java)
    }

    private val bottomSheet by lazy { findViewById<FrameLayout>(R.id.bottom_sheet) }

    /**
     * Assigned in setupTextWatcher and detached and reattached by render, so setupTextWatcher must
     * run before setupViewModel can deliver any state; onCreate keeps that order.
     */
    private lateinit var bodyWatcher: TextWatcher

    /**
     * Last attachment map that was bound, used by render to skip rebinding when a new state
     * carries an equal map. It starts empty, so an empty first map binds nothing.
     */
    private var attachmentStates: Map<String, AttachmentState> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)

        setupBottomSheet()
        setupListeners()
        setupHeader()
        setupTextWatcher()
        setupViewModel()
        // A non-null bundle means a recreated activity whose retained view model already holds the
        // reply state, so initializing again would reset it.
        if (savedInstanceState == null) {
            viewModel.dispatch(ReplyInput.Initialize(conversationIdFromExtra()))
        }
    }

    private fun setupBottomSheet() {
        bottomSheet.also { sheet ->
            BottomSheetBehavior.from(sheet).also {
                // Opens fully expanded and may be swiped away; what happens on state changes is
                // left to BottomSheetCallbackImpl.
                it.state = BottomSheetBehavior.STATE_EXPANDED
                it.isHideable = true
                it.setBottomSheetCallback(BottomSheetCallbackImpl(this))
            }
        }
    }

    private fun setupListeners() {
        findViewById<View>(R.id.touch_outside)
            .setOnClickListener(TouchOutsideClickListener(this))
    }

    private fun setupTextWatcher() {
        // The returned watcher is kept so render can remove it while writing the draft back into
        // the field.
        bodyWatcher = message.afterTextChanged {
            viewModel.dispatch(ReplyInput.BodyChanged(message.text.toString()))
        }
    }

    override fun setupHeader() {
        message.hint = stringResolver.composeHint()
        heading.text = stringResolver.replyHeading()
    }

    private fun setupViewModel() {
        viewModel.viewState.observe(this) {
            it?.let { viewState -> render(viewState) }
        }

        viewModel.viewEvents.observe(this) {
            it?.let { ve -> handleEvent(ve) }
        }
    }

    private fun saveDraft() {
        // Only dispatches the save; the screen stays open until the view model replies with a
        // DraftChanged event.
        viewModel.dispatch(ReplyInput.Save(conversationIdFromExtra(), message.text.toString()))
    }

    private fun closeScreen() {
        finish()
        overridePendingTransition(
            R.anim.hs_beacon_slide_in_down,
            R.anim.hs_beacon_slide_out_down
        )
    }

    fun render(viewState: ViewState) {
        when (viewState) {
            is ReplyState.ReplyForm -> {
                // maxAttachmentsReached is true only when the count equals the limit, e.g. with a
                // limit of 3, a count of 3 sets it and a count of 2 does not. Send uses whatever
                // text the field holds when tapped.
                composerBottomBar.setupReply(
                    viewState.contactForm.allowAttachments,
                    maxAttachmentsReached = viewState.attachmentCount == MessageStore.getMaxAttachments(),
                    showUploadProgress = viewState.isSending,
                    openFileSelectorListener = { openFileSelector() },
                    sendMessageListener = { submitMessage(message.text.toString()) }
                )

                val onAttachmentClick: (Attachment) -> Unit = { openFileFromUri(Uri.parse(it.uri)) }
                val onAttachmentRemove: (String) -> Unit =
                    { viewModel.dispatch(AttachmentEvent.AttachmentRemoved(it)) }
                // Binding happens only when the map differs from the last one bound, so re-renders
                // caused by body edits do not bind the same attachments again.
                if (attachmentStates != viewState.attachments) {
                    attachmentStates = viewState.attachments
                    viewState.attachments.values
                        .forEach {
                            // Only attached and removed files are bound; other attachment
                            // states add no view.
                            when (it) {
                                is AttachmentState.Attached -> {
                                    attachmentView.bindAttachment(
                                        it.data,
                                        onAttachmentClick,
                                        onAttachmentRemove
                                    )
                                }
                                is AttachmentState.Removed -> {
                                    attachmentView.bindAttachment(
                                        it.data,
                                        onAttachmentClick,
                                        onAttachmentRemove
                                    )
                                }
                                else -> Unit
                            }
                        }
                }

                message.run {
                    // Detaching first keeps setText from firing BodyChanged, which would feed the
                    // draft back to the view model and trigger another render of the same text.
                    removeTextChangedListener(bodyWatcher)
                    setText(viewState.draft)
                    // Puts the cursor at the end of the draft; a null text falls back to position
                    // 0.
                    setSelection(text?.length ?: 0)
                    addTextChangedListener(bodyWatcher)
                }
            }
            is ReplyState.Sent -> {
                // On success the beacon folder under filesDir is cleared, the caller gets
                // RESULT_OK, and the screen slides out downward.
                filesDir.cleanUpBeaconFolder()
                setResult(RESULT_OK)
                closeScreen()
            }
            is ReplyState.Empty -> {
                // An empty reply brings the form back from a sending or error state and flags the
                // field with an error message.
                composeContainer.show()
                composerBottomBar.show()
                beaconMessage.hide()
                beaconLoading.hide()
                message.error = stringResolver.emptyReplyError()
            }

            is ReplyState.Sending -> {
                // The loading view is used only as a handle for hiding the keyboard while the form
                // and bottom bar are hidden.
                beaconLoading.show()
                beaconLoading.hideKeyboard()
                beaconMessage.hide()
                composeContainer.hide()
                composerBottomBar.hide()
            }
            is ReplyState.Error -> {
                beaconMessage.show()
                // The retry action resubmits the current field text together with the attachments
                // still shown, through submitMessage.
                beaconMessage.bind(viewState, { submitMessage(message.text.toString()) })
                beaconLoading.hide()
                beaconLoading.hideKeyboard()
                composerBottomBar.hide()
            }
            is AttachmentState.MaxAttachmentsReached -> {
                // Anchored to the attachment strip; the form stays as it was.
                Snackbar
                    .make(attachmentView, stringResolver.attachmentLimitText(), Snackbar.LENGTH_LONG)
                    .show()
            }
            is AttachmentState.AttachmentFailed -> {
                Snackbar
                    .make(
                        attachmentView,
                        stringResolver.defaultErrorText(),
                        Snackbar.LENGTH_LONG
                    )
                    .show()
            }
            else -> Unit
        }
    }

    fun handleEvent(viewEvent: ViewEvent) {
        when (viewEvent) {
            is ViewEvent.DraftChanged -> {
                if (viewEvent.changed) {
                    // resultDraftSavedCode (100) is set only when a changed draft was saved.
                    // Otherwise no result is set here before finishing.
                    setResult(resultDraftSavedCode)
                }
                // The screen closes whether or not the draft changed; only the result code
                // differs.
                closeScreen()
            }
            else -> Unit
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results that carry an intent are handled; data.data, the picked uri, may itself
        // be null and is passed on as is.
        if (resultCode == RESULT_OK && data != null) {
            handleAttachment(
                data.data,
                { handledAttachment ->
                    viewModel.dispatch(
                        AttachmentEvent
                            .AttachmentAdded(
                                attachmentView.attachmentCount(),
                                Attachment.AttachmentFactory.create(handledAttachment)
                            )
                    )
                },
                {
                    // The failure callback shows the message it was given over the compose form.
                    Snackbar
                        .make(composeContainer, it, Snackbar.LENGTH_LONG)
                        .show()
                },
                stringResolver
            )
        }
    }

    override fun onBackPressed() {
        // super is not called, so back never finishes the activity directly; closing waits for the
        // DraftChanged event.
        saveDraft()
    }

    companion object {
        /**
         * 99 is the request code startComposeReply passes; 100 is the result code set when a
         * changed draft was saved. Callers read both through the getters.
         */
        private const val composeRequestCode = 99
        private const val resultDraftSavedCode = 100
        private const val extraConversationIdKey = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        fun getComposeRequestCode(): Int = composeRequestCode

        fun getResultDraftSavedCode(): Int = resultDraftSavedCode

        /**
         * Launches for result so the calling activity later receives RESULT_OK after sending or
         * the draft-saved code after a changed draft.
         */
        fun startComposeReply(context: Activity, conversationId: String) {
            Intent(context, BeaconComposeReplyActivity::class.java).apply {
                putExtra(extraConversationIdKey, conversationId)
                context.startActivityForResult(
                    this,
                    getComposeRequestCode()
                )
            }
        }
    }

    private fun conversationIdFromExtra() =
        getIntentStringExtra(extraConversationIdKey)

    /**
     * The parameter shadows the message field; attachments come from what the attachment view
     * holds, not from attachmentStates.
     */
    private fun submitMessage(message: String) {
        viewModel.dispatch(
            ReplyInput.Send(
                conversationIdFromExtra(),
                message,
                attachmentView.attachments
            )
        )
    }
}
