package com.melvinia.beacon.internal.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.R

/** The Beacon's brand colour: the config's display colour, else the default one. */
fun Context.beaconColor(): Int {
    val configured = Beacon.datastore().displayOptions.color
    return try {
        if (configured.isBlank()) ContextCompat.getColor(this, R.color.beacon_primary) else Color.parseColor(configured)
    } catch (e: IllegalArgumentException) {
        ContextCompat.getColor(this, R.color.beacon_primary)
    }
}

/** Black or white, whichever reads better on the given background. */
fun textColorOn(background: Int): Int =
    if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

fun darker(color: Int): Int = ColorUtils.blendARGB(color, Color.BLACK, 0.2f)

private fun isLight(color: Int) = ColorUtils.calculateLuminance(color) > 0.5

/** Tints the view (an image, or a button's background) with the Beacon colour. */
fun View.applyBeaconColor() {
    val color = context.beaconColor()
    when (this) {
        is ImageView -> imageTintList = ColorStateList.valueOf(color)
        else -> ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }
}

/** Tints the image with the Beacon colour unless that colour is too light to see on white. */
fun ImageView.applyBeaconColorWhenOnLightBackground() {
    val color = context.beaconColor()
    imageTintList = ColorStateList.valueOf(if (isLight(color)) Color.DKGRAY else color)
}

/**
 * Text drawn on the Beacon colour: a button's own background is tinted with it, other texts sit
 * on the coloured header.
 */
fun TextView.applyBeaconTextColour() {
    setTextColor(textColorOn(context.beaconColor()))
}
