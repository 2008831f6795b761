/*
 * Ties the entry screen to the CONFIG store. open stores the requested screen in the datastore and
 * then starts the activity. onCreate dispatches ConfigActions.Load once, and each rendered state
 * shows the spinner, shows an error with retry, or routes onward. The contact form replaces this
 * activity, while the chooser is started for a result that becomes this activity's own.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.send.ChooserActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.ConfigState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.model.BeaconScreens

/**
 * The Beacon's entry point: loads the Beacon's config, then opens the screen asked for (the
 * contact form) or the chooser, and passes the chooser's result back to the caller.
 */
class BeaconActivity : AppCompatActivity() {

    /**
     * Lazy, so the component is looked up only once the activity exists; ViewModelProviders keeps
     * the same BeaconViewModel across configuration changes.
     */
    private val viewModel by lazy {
        val factory = BeaconComponent.from(this).viewModelFactory(BeaconViewModelFactory.Screen.CONFIG)
        ViewModelProviders.of(this, factory).get(BeaconViewModel::class.java)
    }
    private val loading by lazy { findViewById<BeaconLoadingView>(R.id.beacon_config_loading) }
    private val message by lazy { findViewById<BeaconMessageView>(R.id.beacon_config_message) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.beacon_activity_beacon)
        viewModel.viewState.observe(this, Observer { it?.let(::render) })
        // Loads only on first creation; after a rotation the retained ViewModel still holds its
        // state, and observing again redelivers that state to render.
        if (savedInstanceState == null) {
            viewModel.dispatch(ConfigActions.Load)
        }
    }

    /**
     * States other than Loading, Loaded and errors fall through unhandled. Loaded routes without
     * hiding the spinner.
     */
    private fun render(state: ViewState) {
        when (state) {
            is ViewState.Loading -> {
                message.hide()
                loading.show()
            }
            is ConfigState.Loaded -> route(state.selectedScreen.screen)
            is ViewState.ErrorState -> {
                loading.hide()
                // Retry dispatches Load again, which starts the cycle from Loading.
                message.showError(state) { viewModel.dispatch(ConfigActions.Load) }
            }
        }
    }

    private fun route(screen: BeaconScreens) {
        // Only CONTACT_FORM_SCREEN opens the form directly; every other screen, DEFAULT included,
        // goes through the chooser.
        if (screen == BeaconScreens.CONTACT_FORM_SCREEN) {
            BeaconSendMessageActivity.startAsRoot(this)
            finish()
        } else {
            ChooserActivity.launch(this, CHOOSER_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from the chooser, cancel included, becomes this activity's result. The
        // chooser's data intent is not passed on, and other request codes are ignored.
        if (requestCode == CHOOSER_REQUEST_CODE) {
            setResult(resultCode)
            finish()
        }
    }

    companion object {
        private const val CHOOSER_REQUEST_CODE = 1000

        /** Opens the Beacon on its default screen. */
        @JvmStatic
        fun open(activity: Activity) = open(activity, BeaconScreens.DEFAULT, ArrayList())

        /** Opens the Beacon on the given screen; args are that screen's arguments. */
        @JvmStatic
        fun open(activity: Activity, screen: BeaconScreens, args: ArrayList<String>) {
            // The selection reaches the config store through the shared datastore, not through the
            // intent's extras.
            Beacon.datastore().beaconSelectedScreen = BeaconScreenSelector(screen, args)
            activity.startActivity(Intent(activity, BeaconActivity::class.java))
        }
    }
}
