/*
 * Builds a tooltip bubble on top of OverlayableFrameLayout, styled from its own Options. The base
 * class is given the layout resource and a vertical pulse direction. init then picks an arrow
 * background for the tail position, tints or darkens that background, and sets the text. Options
 * is a chaining builder whose fields are read only in init.
 */
package com.selvolio.android.view

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.TextView
import com.selvolio.android.R

@SuppressLint("ViewConstructor")
class MaterialTooltip(
    container: View, 
    options: Options
) : OverlayableFrameLayout(container, options) {

    /**
     * Always vertical, whatever options are passed.
     */
    override fun getPulseDirection(options: OverlayableFrameLayout.Options): PulseDirection {
        return PulseDirection.VERTICAL
    }

    override fun getLayout(): Int {
        return R.layout.core_view_tooltip
    }

    override fun init(container: View, content: View, superOptions: OverlayableFrameLayout.Options) {
        super.init(container, content, superOptions)
        // The cast needs the tooltip to be constructed with MaterialTooltip.Options; any other
        // OverlayableFrameLayout.Options subclass throws ClassCastException here.
        val options = superOptions as Options

        // Each TailPosition maps to its own arrow drawable. This must run before the colour steps
        // below, which change content.background.
        when (options.tailPosition) {
            TailPosition.BOTTOM_CENTER -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_bottom)
            TailPosition.BOTTOM_RIGHT -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_bottom_right)
            TailPosition.BOTTOM_LEFT -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_bottom_left)
            TailPosition.TOP_CENTER -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_top)
            TailPosition.TOP_RIGHT -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_top_right)
            TailPosition.TOP_LEFT -> content.setBackgroundResource(R.drawable.core_tooltip_arrow_top_left)
        }

        val textView = content.findViewById<TextView>(R.id.core_tooltip_text)
        // Without a colour, the default background is multiplied by black and drawn at alpha 180
        // of 255. With a colour, the background is tinted and fully opaque, and the text is
        // switched to black.
        if (options.backgroundColor == null) {
            content.background.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
            content.background.alpha = 180 // Translucent black
        } else {
            content.background.setTintList(ColorStateList.valueOf(options.backgroundColor!!))
            content.background.alpha = 255 // Opaque
            textView.setTextColor(Color.BLACK)
        }
        textView.text = options.text
    }

    enum class TailPosition {
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        TOP_LEFT
    }

    class Options : OverlayableFrameLayout.Options() {
        internal var tailPosition: TailPosition = TailPosition.BOTTOM_CENTER
        internal var text: String = ""
        internal var backgroundColor: Int? = null

        fun setText(text: String): Options {
            this.text = text
            return this
        }

        fun setTailPosition(position: TailPosition): Options {
            tailPosition = position
            return this
        }

        fun setBackgroundColor(color: Int): Options {
            backgroundColor = color
            return this
        }
    }
}
