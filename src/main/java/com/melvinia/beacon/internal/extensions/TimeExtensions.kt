package com.melvinia.beacon.internal.extensions

import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * How long ago this ISO-8601 instant was, in its largest whole unit (e.g. "3h"), put into the
 * given label (e.g. "%1$s ago"); a text that is not an instant is returned as it is.
 */
fun String.relativeTime(label: String, now: Instant = Instant.now()): String {
    val then = try {
        Instant.parse(this)
    } catch (e: Exception) {
        return this
    }
    val elapsed = Duration.between(then, now).let { if (it.isNegative) Duration.ZERO else it }
    val amount = when {
        elapsed.toDays() >= 7 -> "${elapsed.toDays() / 7}w"
        elapsed.toDays() >= 1 -> "${elapsed.toDays()}d"
        elapsed.toHours() >= 1 -> "${elapsed.toHours()}h"
        else -> "${elapsed.toMinutes()}m"
    }
    return String.format(label, amount)
}
