/*
 * Shows a centred indeterminate progress spinner inside a fixed padding.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A centred indeterminate spinner shown while a Beacon screen waits for data.
 */
internal class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // 32 dp converted to pixels: at density 2.0 the padding is 64 px on every side, and toInt
        // truncates any fraction.
        val padding = (resources.displayMetrics.density * 32).toInt()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context).apply { isIndeterminate = true },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
