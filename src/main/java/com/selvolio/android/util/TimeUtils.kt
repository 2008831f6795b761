package com.selvolio.android.util

/**
 * Clock and durations in milliseconds, plus the epoch-second clock the pause expiry uses.
 */
object TimeUtils {
    const val ONE_SECOND = 1000L
    const val ONE_MINUTE = 60 * ONE_SECOND
    const val ONE_HOUR = 60 * ONE_MINUTE
    const val ONE_DAY = 24 * ONE_HOUR

    val now: Long
        get() = System.currentTimeMillis()

    fun currentTimeInSeconds(): Long = now / ONE_SECOND
}
