/*
 * String helpers for email checks and for turning plain or HTML text into styled text.
 */
package com.melvinia.beacon.internal.extensions

import android.text.Spanned
import android.text.SpannableStringBuilder
import android.util.Patterns
import androidx.core.text.HtmlCompat

/**
 * Blank text is rejected before the pattern is tried.
 */
fun String.isValidForEmail(): Boolean = isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
