/*
 * Turns each Beacon text into a lookup of a string resource through the given context, and formats
 * in arguments where a text has placeholders. Nothing is cached: every call and every property
 * read resolves the resource again.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import androidx.annotation.StringRes
import com.melvinia.beacon.internal.domain.message.MessageStore
import com.melvinia.beacon.ui.R

/**
 * The Beacon's user-facing texts, read from the app's resources.
 */
internal class BeaconStringResolver(private val context: Context) {

    /**
     * Without arguments the plain getString is used, so a resource that holds a literal percent
     * sign is not run through the formatter.
     */
    private fun string(@StringRes id: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

    fun title() = string(R.string.beacon_title)
    fun header() = string(R.string.beacon_header)
    fun subtitle() = string(R.string.beacon_subtitle)
    fun previousMessagesText() = string(R.string.beacon_previous_messages)
    fun sentTitle() = string(R.string.beacon_sent_title)
    fun sentDay() = string(R.string.beacon_sent_day)
    fun sentTime() = string(R.string.beacon_sent_time)
    /**
     * The limit is read from MessageStore at call time and formatted into the text.
     */
    fun attachmentLimitText() = string(R.string.beacon_attachment_limit, MessageStore.getMaxAttachments())
    fun attachmentFailedText() = string(R.string.beacon_attachment_failed)
    /**
     * A null, empty or whitespace-only message falls back to the generic error text; any other
     * message is formatted into the error-with-message text.
     */
    fun errorMessage(message: String?) =
        if (message.isNullOrBlank()) string(R.string.beacon_error) else string(R.string.beacon_error_with_message, message)
    fun defaultErrorText() = string(R.string.beacon_error)
    fun attachmentTooLarge() = string(R.string.beacon_attachment_too_large)
    fun composeHint() = string(R.string.beacon_compose_hint)
    fun replyHeading() = string(R.string.beacon_reply_heading)
    fun emptyReplyError() = string(R.string.beacon_reply_empty)
    fun receivedTitle() = string(R.string.beacon_received_title)
    fun receivedText() = string(R.string.beacon_received_text)
    fun lastUpdatedLabel() = string(R.string.beacon_last_updated)
    fun relativeTimeLabel() = string(R.string.beacon_time_ago)
    fun nameHint() = string(R.string.beacon_name_hint)
    fun subjectHint() = string(R.string.beacon_subject_hint)
    fun messageHint() = string(R.string.beacon_message_hint)
    fun emailHint() = string(R.string.beacon_email_hint)
    fun fieldRequiredError() = string(R.string.beacon_field_required)
    fun invalidEmailError() = string(R.string.beacon_invalid_email)
    fun defaultFieldHint() = string(R.string.beacon_field_hint)
    /**
     * The field's name is formatted into the required-field hint.
     */
    fun requiredFieldHint(name: String) = string(R.string.beacon_required_field_hint, name)
    fun chat() = string(R.string.beacon_chat)
    fun chatGuide() = string(R.string.beacon_chat_guide)
    fun message() = string(R.string.beacon_message)
    fun messageGuide() = string(R.string.beacon_message_guide)
    fun noConversations() = string(R.string.beacon_no_conversations)

    /**
     * These use custom getters, so each read looks the string up again.
     */
    val clearLabel: String get() = string(R.string.beacon_clear)
    val noSelectionLabel: String get() = string(R.string.beacon_no_selection)
}
