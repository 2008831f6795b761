/*
 * Replaces a screen's content with one text and an optional retry button. Both error entry points
 * turn the error's message into text through the string resolver and then go through showMessage,
 * which also makes the view visible.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ReplyState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

/**
 * A full-width notice in place of a screen's content: an error with an optional retry button, or
 * a plain message such as an empty list.
 */
internal class BeaconMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val text: TextView
    private val retry: Button
    /**
     * Lazy, so the component is looked up only on first use, after construction.
     */
    private val stringResolver by lazy { BeaconComponent.from(context).stringResolver() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        View.inflate(context, R.layout.beacon_view_message, this)
        text = findViewById(R.id.beacon_message_view_text)
        retry = findViewById(R.id.beacon_message_view_retry)
    }

    fun showError(state: ViewState.ErrorState, retryAction: (() -> Unit)?) {
        // A blank or null error message shows the generic error text.
        showMessage(stringResolver.errorMessage(state.error.message), retryAction)
    }

    fun bind(state: ReplyState.Error, retryAction: () -> Unit) {
        showMessage(stringResolver.errorMessage(state.error.message), retryAction)
    }

    fun showMessage(message: String, retryAction: (() -> Unit)? = null) {
        text.text = message
        // With no action the retry button is hidden; otherwise its listener is replaced on each
        // call, so only the latest action runs.
        if (retryAction == null) {
            retry.hide()
        } else {
            retry.setOnClickListener { retryAction() }
            retry.show()
        }
        show()
    }
}
