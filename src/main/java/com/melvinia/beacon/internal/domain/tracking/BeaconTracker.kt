package com.melvinia.beacon.internal.domain.tracking

import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.EventRequest
import java.io.IOException
import timber.log.Timber

/** Reports what the user does in the Beacon to the Beacon API; a report that fails is only logged. */
class BeaconTracker(private val apiClient: BeaconApiClient) {

    fun trackSearch(term: String, resultCount: Int) = track("search", "$term:$resultCount")

    fun trackArticleViewed(articleId: String) = track("article-viewed", articleId)

    fun trackConversationCreated(conversationId: String) = track("conversation-created", conversationId)

    private fun track(type: String, value: String) {
        try {
            apiClient.sendEvent(EventRequest(type, value))
        } catch (e: IOException) {
            Timber.w(e, "Beacon event $type not sent")
        }
    }
}
