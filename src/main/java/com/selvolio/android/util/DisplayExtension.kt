package com.selvolio.android.util

import android.content.Context

/** Converts [dp] density-independent pixels to whole pixels on this screen. */
fun dpToPx(dp: Int, context: Context): Int =
    Math.round(dp * context.resources.displayMetrics.density)
