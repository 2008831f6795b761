/*
 * Base for floating views placed by an anchor view. Subclasses supply the layout and the pulse
 * direction. The constructor inflates and adds the content, then calls the init hook. show adds
 * this view to the activity's content view, positions it and starts the pulse. hide stops the
 * pulse and removes the view.
 */
package com.selvolio.android.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.selvolio.android.util.dpToPx

/**
 * A view laid over the activity's content next to [container], kept inside the content's width: below
 * it when the container sits in the upper half of the screen, else above it. The content inflated
 * from [getLayout] pulses in the direction [getPulseDirection] gives.
 */
@SuppressLint("ViewConstructor")
abstract class OverlayableFrameLayout(
    private val container: View,
    private val options: Options
) : FrameLayout(container.context) {

    private val androidContentView: ViewGroup by lazy {
        (container.context as Activity).findViewById<ViewGroup>(android.R.id.content)
    }
    private var pulse: ValueAnimator? = null

    abstract fun getLayout(): Int

    abstract fun getPulseDirection(options: Options): PulseDirection

    /**
     * getLayout runs during construction, before the subclass's own fields are initialized, so it
     * must not depend on them; the same holds for the init override.
     */
    protected val content: View = LayoutInflater.from(container.context).inflate(getLayout(), this, false)

    init {
        addView(content)
        init(container, content, options)
    }

    open fun init(container: View, content: View, superOptions: Options) {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    fun show() {
        androidContentView.addView(this)
        val anchor = IntArray(2).also { container.getLocationInWindow(it) }
        val origin = IntArray(2).also { androidContentView.getLocationInWindow(it) }
        // Both locations are in window coordinates, so subtracting them gives the anchor's
        // position inside the content view.
        val top = anchor[1] - origin[1]
        x = (anchor[0] - origin[0]).toFloat()
        // Width and height are only known after layout, so clamping and vertical placement wait
        // for a posted runnable. For example, with content 1080 wide, an overlay 400 wide and an
        // anchor at x 900, x becomes 680.
        post {
            x = x.coerceAtMost((androidContentView.width - width).toFloat()).coerceAtLeast(0f)
            // Example: anchor top 200, height 100, content 2000 high; 250 is less than 1000, so
            // the overlay goes below the anchor, at y 300.
            y = if (top + container.height / 2 < androidContentView.height / 2) {
                (top + container.height).toFloat()
            } else {
                (top - height).toFloat()
            }
        }
        val property = if (getPulseDirection(options) == PulseDirection.VERTICAL) "translationY" else "translationX"
        // Shifts the content 6 dp and back, 600 ms each way, repeating until hide cancels it.
        pulse = ObjectAnimator.ofFloat(content, property, 0f, dpToPx(6, context).toFloat()).apply {
            duration = 600L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun hide() {
        pulse?.cancel()
        androidContentView.removeView(this)
    }

    enum class PulseDirection {
        VERTICAL,
        HORIZONTAL
    }

    open class Options
}
