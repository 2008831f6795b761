package com.selvolio.android.util.vpn

import android.content.Context
import com.selvolio.android.data.Config
import com.selvolio.android.util.TimeUtils

/**
 * A pause lasts while the stored expiration (epoch seconds) is still ahead of the clock.
 */
object VpnPauseExpirationCheck {

    fun isPaused(context: Context): Boolean = isPaused(Config.getInstance(context))

    fun isPaused(config: Config): Boolean = config.pauseExpiration > TimeUtils.currentTimeInSeconds()
}
