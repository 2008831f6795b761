/*
 * Shows a small chooser between starting a chat and sending a message, driven by a view model that
 * loads which option applies. On creation it wires click handlers, tints and labels the two
 * options, then observes view state and dispatches a single load action. The rendered state either
 * reveals the options or skips straight to the send-message screen. When the send-message screen
 * reports success, the chooser passes RESULT_OK back to whatever launched it and closes.
 */
package com.melvinia.beacon.internal.domain.send

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ChooserActions
import com.melvinia.beacon.internal.store.ChooserStates
import com.melvinia.beacon.internal.store.ViewEvent
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import timber.log.Timber

internal class ChooserActivity : BeaconBaseActivity() {

    /**
     * Views are looked up lazily on first access, so none of these may be touched before
     * setContentView in onCreate has run.
     */
    private val loading: BeaconLoadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.hs_beacon_chooser_loading)
    }

    private val chooseMessage: View by lazy {
        findViewById<View>(R.id.beacon_choose_message)
    }

    private val chooseChat: View by lazy {
        findViewById<View>(R.id.beacon_choose_chat)
    }

    private val chooserContainer: View by lazy {
        findViewById<View>(R.id.hs_beacon_chooser_container)
    }

    private val chooseMessageImage by lazy {
        findViewById<ImageView>(R.id.beacon_choose_message_image)
    }

    private val chooseChatImage by lazy {
        findViewById<ImageView>(R.id.beacon_choose_chat_image)
    }

    private val chooseChatTitle by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_title)
    }

    private val chooseChatDescription by lazy {
        findViewById<TextView>(R.id.beacon_choose_chat_description)
    }

    private val chooseMessageTitle by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_title)
    }

    private val chooseMessageDescription by lazy {
        findViewById<TextView>(R.id.beacon_choose_message_description)
    }

    private val touchOutsideContainer by lazy {
        findViewById<View>(R.id.touch_outside)
    }

    /**
     * Built on first use with the factory for the chooser screen; ViewModelProviders keeps the
     * same instance across configuration changes, which is why the load is dispatched only once.
     */
    private val viewModel: BeaconViewModel by lazy {
        val viewModelFactory = BeaconComponent.from(this).viewModelFactory(BeaconViewModelFactory.Screen.CHOOSER)
        ViewModelProviders.of(this, viewModelFactory)
            .get(BeaconViewModel::class.java)
    }

    companion object {
        fun launch(activity: Activity, requestCode: Int) {
            val chooserIntent = Intent(activity, ChooserActivity::class.java)
            activity.startActivityForResult(chooserIntent, requestCode)
            // Passing zero for both animation resources suppresses the default window transition,
            // so the chooser appears without an enter animation.
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chooser)

        chooseChat.setOnClickListener {
            Toast.makeText(this, "Chat coming soon", Toast.LENGTH_LONG).show()
        }

        chooseMessage.setOnClickListener {
            openSendMessage()
        }

        chooseChatImage.applyBeaconColor()
        chooseMessageImage.applyBeaconColor()
        updateTexts()

        // Tapping the area around the options dismisses the chooser without setting a result.
        touchOutsideContainer.setOnClickListener {
            finish()
        }

        // Null values are skipped; LiveData redelivers the latest state to a new observer, so a
        // recreated activity renders again without reloading.
        viewModel.viewState.observe(this, Observer {
            it?.let { state -> renderState(state) }
        })

        viewModel.viewEvents.observe(this, Observer {
            it?.let { event -> handleEvent(event) }
        })

        // A null bundle means a fresh start; after recreation the retained view model already
        // holds the state, so Load is not dispatched again.
        if (savedInstanceState == null) {
            viewModel.dispatch(ChooserActions.Load)
        }
    }

    /**
     * Called from onCreate here as well as being an override of the base class; the image content
     * descriptions reuse the titles so accessibility services read the same label as the visible
     * text.
     */
    override fun updateTexts() {
        chooseChatTitle.text = stringResolver.chat()
        chooseChatDescription.text = stringResolver.chatGuide()
        chooseChatImage.contentDescription = stringResolver.chat()

        chooseMessageTitle.text = stringResolver.message()
        chooseMessageDescription.text = stringResolver.messageGuide()
        chooseMessageImage.contentDescription = stringResolver.message()
    }

    /**
     * Loading and ShowChooser toggle between the spinner and the option list; OpenMessage and
     * ErrorState both skip the choice, open the message screen and close the chooser. Any other
     * state falls through the when and changes nothing.
     */
    fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Loading -> {
                loading.show()
                chooserContainer.hide()
            }
            is ChooserStates.ShowChooser -> {
                loading.hide()
                chooserContainer.show()

            }
            is ChooserStates.OpenMessage -> {
                closeChooser()
            }
            is ViewState.ErrorState -> {
                closeChooser()
            }
        }
    }

    /**
     * Starts the message screen first, then finishes this one so back navigation from that screen
     * does not return to the chooser.
     */
    private fun closeChooser() {
        openSendMessage()
        finish()
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.startForResult(this)
    }

    fun handleEvent(event: ViewEvent) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass the result right away to the parent of this activity
        Timber.d("requestCode $requestCode, resultCode: $resultCode")
        // Only a successful send-message result closes the chooser; for example RESULT_CANCELED
        // from backing out of that screen leaves the options showing.
        if (requestCode == BeaconBaseActivity.sendMessageRequestCode() && resultCode == Activity.RESULT_OK) {
            // Forwarding RESULT_OK lets the activity that called launch see that the send
            // succeeded through its own onActivityResult.
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
