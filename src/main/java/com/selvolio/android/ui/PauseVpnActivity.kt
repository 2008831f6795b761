package com.selvolio.android.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.selvolio.android.R
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.view.preference.PauseVpnSwitch

/**
 * Target of the launcher shortcut "pause": pauses the VPN for an hour and closes.
 */
class PauseVpnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.vpnPausedFromWidget(this)
        VpnConnector.pauseVpn(this, PauseVpnSwitch.PAUSE_SECONDS)
        Toast.makeText(this, R.string.pause_vpn_done, Toast.LENGTH_SHORT).show()
        finish()
    }
}
