package com.selvolio.android.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.selvolio.android.util.vpn.VpnConnector

/**
 * An activity that VpnConnector can ask for the VPN permission: once the user grants it, the VPN
 * is connected.
 */
open class ResultableActivity : AppCompatActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VpnConnector.REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            VpnConnector.connectVpn(this)
        }
    }
}
