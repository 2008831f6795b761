package com.melvinia.beacon.internal.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

/** Anything a screen dispatches to its store. */
interface Action

sealed class Actions : Action {
    /** Posts the given state as it is. */
    data class DefaultAction(val viewState: ViewState) : Actions()
}

/** Base of every state a screen renders. */
abstract class ViewState {
    object Initial : ViewState()
    object Loading : ViewState()
    open class ErrorState(val error: Throwable) : ViewState()
}

/** One-off things a screen does once (open a picker, close itself...). */
abstract class ViewEvent {
    object ShowLoadingEvent : ViewEvent()
    object OpenFileSelector : ViewEvent()
    /** The reply draft was saved; [changed] tells whether it differs from the one first loaded. */
    data class DraftChanged(val changed: Boolean) : ViewEvent()
}

/** A LiveData whose values reach an observer once: a value seen is not delivered again on re-subscribe. */
class EventChannel<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { if (pending.compareAndSet(true, false)) observer.onChanged(it) })
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}

/** The logic of one screen: turns actions into states and events. */
interface BeaconStore {
    val viewEvents: EventChannel<ViewEvent>
    fun getLiveViewState(): LiveData<ViewState>
    fun reduce(action: Action, previousState: ViewState)
}

/** The one ViewModel of every Beacon screen; the store it wraps holds the screen's logic. */
class BeaconViewModel(private val store: BeaconStore) : ViewModel() {
    val viewState: LiveData<ViewState> get() = store.getLiveViewState()
    val viewEvents: LiveData<ViewEvent> get() = store.viewEvents

    fun dispatch(action: Action) {
        store.reduce(action, viewState.value ?: ViewState.Initial)
    }
}
