/*
 * Shows the settings screen and keeps its switches in step with the VPN state. onCreate adds the
 * fragment and binds the service, and onDestroy unbinds it, so the two calls stay paired. onResume
 * registers the pause-expiry receiver and then refreshes the switches; onPause unregisters that
 * receiver, so expiry broadcasts reach the activity only while it is resumed. A VPN permission
 * result also refreshes the switches, after the base class has connected.
 */
package com.selvolio.android.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.selvolio.android.R
import com.selvolio.android.service.SelvolioVpnService
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.view.preference.EnableVpnSwitch
import com.selvolio.android.view.preference.PauseVpnSwitch

/**
 * Hosts [SettingsFragment] and stays bound to the VPN service, which the enable switch needs to
 * turn the VPN back on. While shown, its switches follow the pause's end.
 */
class SettingsActivity : ResultableActivity() {
    /**
     * Set by the connection callbacks: null until the bind completes and again after a disconnect.
     * Callers must handle null; VpnConnector.connectVpn(service, activity), for example, falls
     * back to the activity when it is null.
     */
    var service: SelvolioVpnService? = null
        private set

    /**
     * Created with the activity and added in onCreate, so updateSwitches searches this same
     * instance for its preferences.
     */
    private val fragment = SettingsFragment()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type gives null here instead of a ClassCastException.
            service = (binder as? SelvolioVpnService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * When a pause ends, the pause switch unchecks and the enable switch is refreshed without any
     * user action.
     */
    private val pauseExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateSwitches()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.openedSettings(this)
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        bindService(
            Intent(this, SelvolioVpnService::class.java).setAction(SelvolioVpnService.ACTION_BIND),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered before the refresh, so an expiry that lands just after the
        // refresh still reaches the switches.
        PauseExpirationWorker.registerExpiredReceiver(this, pauseExpiredReceiver)
        updateSwitches()
    }

    override fun onPause() {
        // This must match the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(pauseExpiredReceiver)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs after ResultableActivity has connected the VPN on a granted permission, so the
        // enable switch shows the new state.
        updateSwitches()
    }

    /** Brings both VPN switches in line with the stored VPN state. */
    private fun updateSwitches() {
        (fragment.findPreference(getString(R.string.core_pref_enable)) as EnableVpnSwitch?)?.updateState()
        (fragment.findPreference(getString(R.string.core_pref_pause)) as PauseVpnSwitch?)?.updateState()
    }

    override fun onDestroy() {
        // This releases the binding made in onCreate.
        unbindService(connection)
        super.onDestroy()
    }
}
