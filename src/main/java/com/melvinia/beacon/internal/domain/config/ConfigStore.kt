/*
 * Loads the Beacon's configuration for its entry screen. ConfigStore runs GetConfigUseCase inside
 * its load block, and that use case may first send the stored user to the API. The config is then
 * fetched and paired with the screen kept in the datastore.
 */
package com.melvinia.beacon.internal.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.repository.BeaconRepository
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.ConfigState
import com.melvinia.beacon.internal.store.LoadingStore
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Fetches the config, and first tells the API who a newly identified user is. */
class GetConfigUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val apiClient: BeaconApiClient
) {
    operator fun invoke(): BeaconConfig {
        // Both conditions must hold; the flag is cleared only after identify returns, so an
        // identify that throws leaves it set and the next invoke tries again.
        if (datastore.shouldIdentifyCustomer && datastore.isLoggedIn()) {
            apiClient.identify(datastore.beaconUser)
            datastore.shouldIdentifyCustomer = false
        }
        return repository.fetchConfig()
    }
}

/** The Beacon's entry: loads the config and tells which screen to open. */
internal class ConfigStore(
    private val getConfig: GetConfigUseCase,
    private val datastore: BeaconDatastore,
    uiContext: CoroutineContext = Dispatchers.Main,
    ioContext: CoroutineContext = Dispatchers.IO
) : LoadingStore(uiContext, ioContext) {

    override fun reduce(action: Action, previousState: ViewState) {
        // The selected screen is read after the config fetch, in the same block.
        if (action is ConfigActions.Load) load { ConfigState.Loaded(getConfig(), datastore.beaconSelectedScreen) }
    }
}
