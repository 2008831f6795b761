/*
 * Turns chooser actions into view states published through LiveData for the chooser screen. A Load
 * action starts a coroutine that first publishes Loading, then runs the chooser use case on the IO
 * context and publishes whatever state it returns, or an error state wrapping any exception it
 * throws.
 */
package com.melvinia.beacon.internal.domain.send

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.BeaconStore
import com.melvinia.beacon.internal.store.ChooserActions
import com.melvinia.beacon.internal.store.EventChannel
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChooserStore(
    private val chooserUseCase: ChooserUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BeaconStore {

    val viewState = MutableLiveData<ViewState>()
    override fun getLiveViewState(): LiveData<ViewState> = viewState
    override val viewEvents = EventChannel<ViewEvent>()

    /**
     * Only Load is handled; previousState is not consulted and other actions are dropped.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ChooserActions.Load -> {
                // GlobalScope ties the work to no lifecycle, so the load runs to completion even
                // if the screen goes away.
                GlobalScope.launch(uiContext) {
                    postViewState(ViewState.Loading)

                    try {
                        val result = withContext(ioContext) {
                            chooserUseCase.execute()
                        }
                        postViewState(result)
                    } catch (error: Exception) {
                        postViewState(ViewState.ErrorState(error))
                    }
                }
            }
        }
    }

    fun postViewState(viewState: ViewState) {
        // postValue hands the value to the main thread; if two posts happen before it runs,
        // observers see only the later one, so Loading can be skipped when the use case returns
        // quickly.
        this.viewState.postValue(viewState)
    }

}
