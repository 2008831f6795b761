package com.selvolio.android.view

import android.graphics.Canvas
import android.graphics.Paint

/**
 * A shape that is cut out of an overlay.
 */
internal interface CutoutShape {

    /**
     * Draw the [CutoutShape] on the [Canvas] with the given [Paint].
     */
    fun draw(canvas: Canvas?, paint: Paint)
}
