package com.melvinia.beacon.internal.common

import android.content.Context
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.BeaconChatApiClient
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.chat.BeaconChatDatastore
import com.melvinia.beacon.internal.domain.common.AttachmentsService
import com.melvinia.beacon.internal.domain.tracking.BeaconTracker
import com.melvinia.beacon.internal.push.PushSubscriptionDelegate
import com.melvinia.beacon.internal.repository.BeaconRepository

/**
 * The Beacon's object graph for one application: the api clients, repository, tracker, drafts,
 * attachments and push parts, built once from what Beacon.init was given. Hands out each screen's
 * view model factory and the string resolver.
 */
internal class BeaconComponent private constructor(
    private val appContext: Context,
    private val datastore: BeaconDatastore,
    private val apiBaseUrl: String
) {

    private val apiClient = BeaconApiClient(apiBaseUrl, datastore)
    private val repository = BeaconRepository(apiClient, datastore)
    private val tracker = BeaconTracker(apiClient)
    private val attachmentsService = AttachmentsService(appContext, apiClient)
    private val draftsProvider = BeaconDraftsProvider(appContext)
    private val pushSubscriptionDelegate = PushSubscriptionDelegate(datastore, apiClient)
    private val chatApiClient = BeaconChatApiClient(apiBaseUrl, datastore)
    private val chatDatastore = BeaconChatDatastore()
    private val resolver = BeaconStringResolver(appContext)

    fun viewModelFactory(screen: BeaconViewModelFactory.Screen) = BeaconViewModelFactory(
        screen,
        datastore,
        apiClient,
        repository,
        tracker,
        attachmentsService,
        draftsProvider,
        pushSubscriptionDelegate,
        chatApiClient,
        chatDatastore,
        appContext
    )

    fun stringResolver(): BeaconStringResolver = resolver

    companion object {
        private var instance: BeaconComponent? = null

        /**
         * The component of the running application and the current Beacon setup; built again when
         * either changed (a new application, or Beacon.init with another datastore or url).
         */
        @Synchronized
        fun from(context: Context): BeaconComponent {
            val appContext = context.applicationContext
            val datastore = Beacon.datastore()
            val apiBaseUrl = Beacon.apiBaseUrl()
            instance?.let {
                if (it.appContext === appContext && it.datastore === datastore && it.apiBaseUrl == apiBaseUrl) return it
            }
            return BeaconComponent(appContext, datastore, apiBaseUrl).also { instance = it }
        }
    }
}
