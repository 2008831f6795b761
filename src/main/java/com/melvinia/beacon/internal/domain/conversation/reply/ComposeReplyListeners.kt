package com.melvinia.beacon.internal.domain.conversation.reply

import android.app.Activity
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Dragging the reply sheet away leaves the composer the way back does (the draft is saved). */
internal class BottomSheetCallbackImpl(private val activity: Activity) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) activity.onBackPressed()
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
}

/** A tap outside the reply sheet leaves the composer the way back does (the draft is saved). */
internal class TouchOutsideClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) = activity.onBackPressed()
}
