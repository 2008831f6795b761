/*
 * Loads an image URL into this ImageView with Glide, ignoring any thrown error.
 */
package com.selvolio.android.util

import android.widget.ImageView

import com.bumptech.glide.Glide

fun ImageView.loadWithGlide(url: String) {
    try {
        Glide.with(this)
            .load(url)
            .into(this)
    } catch (e: Throwable) {
        // Loading failures are ignored.
    }
}
