/*
 * Dims the activity's content with a translucent black layer that has a see-through hole drawn by
 * a CutoutShape. show attaches it to the content root and fades it in, onDraw fills the dim colour
 * and then clears the shape over it, and hide fades out before detaching.
 */
package com.selvolio.android.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
class CutoutView(private val activity: Activity,
                 cutout: CutoutType,
                 
                 onTap: () -> Unit = {}) : FrameLayout(activity) {

    private val androidContentView: ViewGroup by lazy {
        activity.findViewById<ViewGroup>(android.R.id.content)
    }

    private val cutoutShape: CutoutShape by lazy {
        CutoutShapeFactory.createCutoutShape(activity, cutout)
    }

    private val backgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#88000000")
    }

    private val cutoutPaint = Paint().apply {
        isAntiAlias = true
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    init {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        // A software layer gives the view its own bitmap, so the CLEAR paint in onDraw erases this
        // view's dim fill and leaves a transparent hole.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        setBackgroundColor(Color.TRANSPARENT)
        // onTap runs on the first touch event only; the listener then replaces itself with one
        // that consumes every later touch, so the overlay keeps blocking the views underneath.
        setOnTouchListener { _, _ ->
            onTap()
            // Capture stray screen touches
            setOnTouchListener { _, _ -> true }
            true
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPaint(backgroundPaint)
        cutoutShape.draw(canvas, cutoutPaint)
    }

    fun show() {
        alpha = 0f
        androidContentView.addView(this)
        animate().alpha(1f).setDuration(300L).setInterpolator(DecelerateInterpolator()).start()
    }

    fun hide() {
        animate().alpha(0f).setDuration(300L).setInterpolator(DecelerateInterpolator()).start()
        // Removal waits the same 300 ms as the fade, so the view is not detached partway through
        // the animation.
        postDelayed({
            androidContentView.removeView(this)
        }, 300L)
    }
}
