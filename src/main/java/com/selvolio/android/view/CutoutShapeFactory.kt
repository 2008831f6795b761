/*
 * Builds the overlay cutout for a given CutoutType: it converts fixed dp sizes to pixels, reads
 * the content view's current width and height, and works out one circle or rounded rectangle from
 * them. The result is an anonymous CutoutShape that has already stored its final coordinates, so
 * draw only paints with the caller's Paint and recomputes nothing. A later change in container
 * size is not picked up; a new shape must be created to reflect it.
 */
package com.selvolio.android.view

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.selvolio.android.util.dpToPx

internal object CutoutShapeFactory {

    /**
     * Creates the specific [CutoutShape] for [CutoutType].
     */
    @JvmStatic
    fun createCutoutShape(
            activity: Activity,
            type: CutoutType
    ): CutoutShape {
        // dpToPx results are used directly as pixel coordinates below, so every offset scales with
        // the activity's display.
        val cutoutMargin = dpToPx(24, activity)
        val shareCutoutMargin = dpToPx(8, activity)
        val radiusCutoutSize = dpToPx(140, activity).toFloat()
        val roundedRadius = dpToPx(8, activity).toFloat()
        // Width and height are read once, when the shape is created. A container that has not been
        // laid out yet reports 0 for both, which would put every shape at or near the top-left
        // edge.
        val container = activity.findViewById<View>(android.R.id.content)
        val containerWidth = container.width
        val containerHeight = container.height
        // HELP and SETTINGS use this to lift their bottom edge 2dp above the container's bottom.
        val bottomMargin = dpToPx(2, activity)

        // Because this `when` is the returned expression and has no else branch, these five
        // branches must cover every CutoutType value.
        return when (type) {

            CutoutType.CHART -> {
                // The integer division happens before toFloat, so an odd size is rounded down. For
                // example, a width of 1081 gives a centre of 540.0, not 540.5.
                val centerWidth = (containerWidth / 2).toFloat()
                val centerHeight = (containerHeight / 2).toFloat()
                object : CutoutShape {
                    override fun draw(canvas: Canvas?, paint: Paint) {
                        // When the canvas is null, nothing is drawn. The radius is a fixed 140dp
                        // whatever the container size, so on a small container the circle can
                        // reach past its edges.
                        canvas?.drawCircle(
                                centerWidth,
                                centerHeight,
                                radiusCutoutSize,
                                paint)
                    }
                }
            }

            CutoutType.GAME -> {
                val cutoutHeight = dpToPx(60, activity).toFloat()
                val heightMargin = dpToPx(170, activity).toFloat()
                // This stays an Int, but the subtraction below widens it to Float because right is
                // a Float.
                val width = dpToPx(216, activity)
                val widthMargin = dpToPx(20, activity).toFloat()
                // Anchored to the bottom-right. For a 1000x2000 container with dpToPx(n) == n, this
                // gives left 764, right 980, top 1830, bottom 1890.
                val right = containerWidth - widthMargin
                val left = right - width
                val top = containerHeight - heightMargin
                val bottom = top + cutoutHeight
                object : CutoutShape {
                    override fun draw(canvas: Canvas?, paint: Paint) {
                        canvas?.drawRoundRect(
                                left,
                                top,
                                right,
                                bottom,
                                roundedRadius,
                                roundedRadius,
                                paint)
                    }
                }
            }

            CutoutType.SHARE -> {
                // Pinned to the top-right corner. With dpToPx(n) == n the rectangle is 48 wide and
                // 56 tall, because the height adds the 8-unit share margin to the width.
                val width = cutoutMargin * 2f
                val height = width + shareCutoutMargin
                val right = containerWidth.toFloat()
                val left = right - width
                object : CutoutShape {
                    override fun draw(canvas: Canvas?, paint: Paint) {
                        canvas?.drawRoundRect(
                                left,
                                0f,
                                right,
                                height,
                                roundedRadius,
                                roundedRadius,
                                paint)
                    }
                }
            }

            CutoutType.HELP -> {
                val width = containerWidth.toFloat()
                val height = containerHeight.toFloat()
                val widthSeparator = dpToPx(8, activity).toFloat()
                val heightMinus = dpToPx(62, activity).toFloat()
                val top = height - heightMinus
                val bottom = height - bottomMargin
                // HELP takes the band between 60% and 80% of the width, inset by 8dp on each side.
                // For a 1000x2000 container with dpToPx(n) == n, this gives left 608, right 792,
                // top 1938, bottom 1998.
                val left = width * 0.60f + widthSeparator
                val right = width * 0.80f - widthSeparator
                object : CutoutShape {
                    override fun draw(canvas: Canvas?, paint: Paint) {
                        canvas?.drawRoundRect(
                                left,
                                top,
                                right,
                                bottom,
                                roundedRadius,
                                roundedRadius,
                                paint)
                    }
                }
            }

            CutoutType.SETTINGS -> {
                val width = containerWidth.toFloat()
                val height = containerHeight.toFloat()
                val widthSeparator = dpToPx(8, activity).toFloat()
                val heightMinus = dpToPx(62, activity).toFloat()
                val top = height - heightMinus
                val bottom = height - bottomMargin
                // SETTINGS shares HELP's top and bottom and fills the last fifth of the width, so
                // the two sit side by side. With the same numbers, it gives left 808 and right
                // 992, leaving a 16-pixel gap after HELP.
                val left = width * 0.80f + widthSeparator
                val right = width - widthSeparator
                object : CutoutShape {
                    override fun draw(canvas: Canvas?, paint: Paint) {
                        canvas?.drawRoundRect(
                                left,
                                top,
                                right,
                                bottom,
                                roundedRadius,
                                roundedRadius,
                                paint)
                    }
                }
            }

        }
    }

}
