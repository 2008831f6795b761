/*
 * Screen stores keep one state LiveData, which subclasses write through load and screens read
 * through getLiveViewState. One-off events go out on a separate EventChannel.
 */
package com.melvinia.beacon.internal.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A store whose actions each load one state on [ioContext]: Loading first, then the state, or ErrorState on failure. */
abstract class LoadingStore(private val uiContext: CoroutineContext, private val ioContext: CoroutineContext) : BeaconStore {

    protected val viewState = MutableLiveData<ViewState>()
    override val viewEvents = EventChannel<ViewEvent>()

    override fun getLiveViewState(): LiveData<ViewState> = viewState

    protected fun load(block: suspend () -> ViewState) {
        // Each call starts its own coroutine in GlobalScope, so a load is not tied to the store's
        // or the screen's lifetime.
        GlobalScope.launch(uiContext) {
            viewState.postValue(ViewState.Loading)
            try {
                viewState.postValue(withContext(ioContext) { block() })
            } catch (error: Exception) {
                viewState.postValue(ViewState.ErrorState(error))
            }
        }
    }
}
