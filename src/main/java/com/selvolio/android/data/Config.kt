package com.selvolio.android.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and state, kept in one SharedPreferences file. Each property reads the
 * stored value under the key that [write] is given, so `write(context, "vpn_enabled", true)` is
 * what [isVpnOn] returns.
 */
class Config private constructor(private val context: Context) {

    private val preferences: SharedPreferences by lazy { getSharedPreference(context) }

    val packageName: String
        get() = context.packageName

    val isVpnOn: Boolean
        get() = preferences.getBoolean("vpn_enabled", false)

    /** Epoch seconds at which the current pause ends; 0 when not paused. */
    val pauseExpiration: Int
        get() = preferences.getInt("pause_expiration", 0)

    val scheduledCaCertNotification: Boolean
        get() = preferences.getBoolean("ca_cert_notification", false)

    val isFirstVpnConnection: Boolean
        get() = preferences.getBoolean("first_vpn_connection", true)

    val referralTier: String?
        get() = preferences.getString("referral_tier", null)

    val facebookLevelUpNotification: Boolean
        get() = preferences.getBoolean("facebook_level_up", true)

    val allowPushNotifications: Boolean
        get() = preferences.getBoolean("allow_push_notifications", true)

    val forceRunIntro: Boolean
        get() = preferences.getBoolean("force_run_intro", false)

    val fcmToken: String?
        get() = preferences.getString("fcm_token", null)

    /** Epoch milliseconds; 0 when there is no subscription. */
    val subscriptionExpiration: Long
        get() = preferences.getLong("subscription_expiration", 0L)

    val userId: String
        get() = Installation.getInstance(context).id()

    /** Epoch milliseconds at which the package was first installed, as the platform keeps it. */
    val installTime: Long
        get() = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

    fun getSharedPreference(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun write(context: Context, key: String, value: Any) {
        val editor = getSharedPreference(context).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("unsupported value for $key: $value")
        }
        editor.commit()
    }

    companion object {
        const val PREFERENCES_NAME = "config"

        fun getInstance(context: Context): Config = Config(context)
    }
}
