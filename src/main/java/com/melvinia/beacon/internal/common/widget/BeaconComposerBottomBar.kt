package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R

/**
 * The bar under a composer: an attach button (when attachments are allowed) and a send button
 * that turns into a progress spinner while a reply uploads.
 */
internal class BeaconComposerBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val attachButton: ImageButton
    private val sendButton: ImageButton
    private val progress: ProgressBar

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        View.inflate(context, R.layout.beacon_view_composer_bottom_bar, this)
        attachButton = findViewById(R.id.beacon_bottom_bar_attach)
        sendButton = findViewById(R.id.beacon_bottom_bar_send)
        progress = findViewById(R.id.beacon_bottom_bar_progress)
    }

    /** Send-message form: the attach tap goes through the store, send is enabled by a valid form. */
    fun setup(
        hasAttachment: Boolean,
        isStandardMessage: Boolean,
        isButtonSendEnable: Boolean,
        onAttachTapped: () -> Unit,
        onSendMessageTapped: () -> Unit
    ) = bind(hasAttachment && isStandardMessage, true, isButtonSendEnable, false, onAttachTapped, onSendMessageTapped)

    /** Reply composer: attach is disabled at the attachment limit, progress shows while sending. */
    fun setupReply(
        allowAttachments: Boolean,
        maxAttachmentsReached: Boolean,
        showUploadProgress: Boolean,
        openFileSelectorListener: () -> Unit,
        sendMessageListener: () -> Unit
    ) = bind(allowAttachments, !maxAttachmentsReached, !showUploadProgress, showUploadProgress, openFileSelectorListener, sendMessageListener)

    private fun bind(
        attachVisible: Boolean,
        attachEnabled: Boolean,
        sendEnabled: Boolean,
        inProgress: Boolean,
        onAttach: () -> Unit,
        onSend: () -> Unit
    ) {
        if (attachVisible) attachButton.show() else attachButton.hide()
        attachButton.isEnabled = attachEnabled
        attachButton.setOnClickListener {
            hideKeyboard()
            onAttach()
        }
        sendButton.isEnabled = sendEnabled
        sendButton.alpha = if (sendEnabled) 1f else 0.4f
        sendButton.setOnClickListener { onSend() }
        if (inProgress) {
            progress.show()
            sendButton.hide()
        } else {
            progress.hide()
            sendButton.show()
        }
    }
}
