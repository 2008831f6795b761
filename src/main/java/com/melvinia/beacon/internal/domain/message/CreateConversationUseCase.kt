package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.CreateConversationRequest
import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.push.PushSubscriptionDelegate
import com.melvinia.beacon.internal.store.BeaconViewModelAction
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.ViewState

/**
 * Creates the conversation from a submitted form whose attachments are already uploaded, then
 * subscribes the device for replies. A logged-in user writes with the stored email, and a stored
 * name wins over the typed one.
 */
class CreateConversationUseCase(
    private val apiClient: BeaconApiClient,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val datastore: BeaconDatastore,
    private val tracker: BeaconTracker
) {
    operator fun invoke(action: BeaconViewModelAction.Submit): ViewState {
        val form = action.formContents
        val created = apiClient.createConversation(
            CreateConversationRequest(
                name = datastore.name.ifEmpty { form.name },
                email = if (datastore.isLoggedIn()) datastore.email else form.email,
                subject = form.subject,
                message = form.message,
                customFields = form.customFieldValues.entries.associate { it.key.id.toString() to it.value.value },
                attachments = form.attachments
            )
        )
        pushSubscriptionDelegate.subscribe()
        tracker.trackConversationCreated(created.id)
        return FormState.FinishedState
    }
}
