package com.selvolio.android.view.preference

import android.content.Context
import android.preference.SwitchPreference
import android.util.AttributeSet
import com.selvolio.android.data.Config
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck

/**
 * Checked while the VPN is paused; it can be used only while the VPN is on. Checking it pauses the
 * VPN for an hour, unchecking it resumes the VPN.
 */
class PauseVpnSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchPreference(context, attrs) {

    init {
        setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                AnalyticsHelper.vpnPausedFromSettings(context)
                VpnConnector.pauseVpn(context, PAUSE_SECONDS)
            } else {
                AnalyticsHelper.vpnPauseFinishedFromSettings(context)
                VpnConnector.unpauseVpn(context)
            }
            true
        }
        updateState()
    }

    fun updateState() {
        isEnabled = Config.getInstance(context).isVpnOn
        isChecked = VpnPauseExpirationCheck.isPaused(context)
    }

    companion object {
        const val PAUSE_SECONDS = 3600L
    }
}
