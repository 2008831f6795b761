/*
 * Keeps unsent reply drafts in a private preferences file, keyed by conversation id.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context

/** Unsent replies, one per conversation. */
class BeaconDraftsProvider(context: Context) {

    private val preferences = context.getSharedPreferences("com.melvinia.beacon.drafts", Context.MODE_PRIVATE)

    /**
     * A conversation without a draft yields an empty string.
     */
    fun conversationDraft(conversationId: String): String = preferences.getString(conversationId, "") ?: ""

    /** An empty draft removes the stored one. */
    fun setConversationDraft(conversationId: String, draft: String) {
        if (draft.isEmpty()) {
            // apply writes to disk in the background, while the in-memory preferences change at
            // once.
            preferences.edit().remove(conversationId).apply()
        } else {
            preferences.edit().putString(conversationId, draft).apply()
        }
    }
}
