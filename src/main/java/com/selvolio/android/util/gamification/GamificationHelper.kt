package com.selvolio.android.util.gamification

import android.content.Context
import com.selvolio.android.data.Config
import com.selvolio.android.util.TimeUtils

/**
 * Tiers earned by time spent with the VPN on: the stored total of past sessions
 * (total_vpn_usage_time) plus the running session's streak.
 */
class GamificationHelper(context: Context) {

    class Tier(val name: String, val days: Int)

    private val preferences = Config.getInstance(context).getSharedPreference(context)

    /** Milliseconds the VPN has been on since the running session started, 0 when it is off. */
    fun getCurrentStreak(): Long {
        val start = preferences.getLong(STREAK_START, 0L)
        return if (start == 0L) 0L else maxOf(0L, TimeUtils.now - start)
    }

    private val usageTime: Long
        get() = preferences.getLong(TOTAL_USAGE, 0L) + getCurrentStreak()

    val currentTier: Tier
        get() = TIERS.last { usageTime >= it.days * TimeUtils.ONE_DAY }

    /** The tier after the current one, or null at the top tier. */
    val nextTier: Tier?
        get() = TIERS.firstOrNull { usageTime < it.days * TimeUtils.ONE_DAY }

    fun startStreak() {
        if (preferences.getLong(STREAK_START, 0L) == 0L) {
            preferences.edit().putLong(STREAK_START, TimeUtils.now).commit()
        }
    }

    fun endStreak() {
        val total = usageTime
        preferences.edit().putLong(TOTAL_USAGE, total).putLong(STREAK_START, 0L).commit()
    }

    companion object {
        private const val TOTAL_USAGE = "total_vpn_usage_time"
        private const val STREAK_START = "vpn_streak_start"

        private val TIERS = listOf(Tier("bronze", 0), Tier("silver", 3), Tier("gold", 7), Tier("platinum", 14), Tier("diamond", 30))
    }
}
