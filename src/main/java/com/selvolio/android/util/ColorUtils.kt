package com.selvolio.android.util

import android.graphics.Color

object ColorUtils {
    private const val DARKEN_FACTOR = 0.8f

    /** The same hue and saturation with 80% of the brightness, e.g. for the status bar. */
    fun darkenPrimaryColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= DARKEN_FACTOR
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
