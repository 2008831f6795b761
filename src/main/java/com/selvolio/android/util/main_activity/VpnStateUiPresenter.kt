/*
 * Drives the VPN part of the main screen from the stored state. update reads Config to pick the
 * texts, button states, background colour and tier, and redraw wraps it on the UI thread to notice
 * changes of the shown on/off value. Between onResume and onPause, a SharedPreferences listener
 * and a pause-expired broadcast receiver call redraw. Calling onPause without a prior onResume
 * makes unregisterReceiver throw. The button handlers set in initialize never redraw; the screen
 * changes only when the listener, the receiver or onResume calls redraw.
 */
package com.selvolio.android.util.main_activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.service.worker.PauseExpirationWorker
import com.selvolio.android.service.worker.VpnDisabledNotifierWorker
import com.selvolio.android.ui.AbstractMainActivity
import com.selvolio.android.util.TimeUtils
import com.selvolio.android.util.gamification.GamificationHelper
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import com.selvolio.android.view.preference.PauseVpnSwitch

/**
 * The main screen's VPN part: state text and colour, the on/off and pause buttons, and the
 * gamification tier. It follows the stored VPN state and the pause's end while the screen is shown,
 * refreshes the web-app card when the shown state changes, and runs [onVpnConnected] when the VPN turns on.
 */
class VpnStateUiPresenter(private val activity: AbstractMainActivity, private val onVpnConnected: () -> Unit) {
    private val background by lazy { activity.findViewById<android.view.View>(R.id.main_background) }
    private val stateText by lazy { activity.findViewById<TextView>(R.id.vpn_state_text) }
    private val toggleButton by lazy { activity.findViewById<Button>(R.id.vpn_toggle_button) }
    private val pauseButton by lazy { activity.findViewById<Button>(R.id.pause_button) }
    private val gamificationText by lazy { activity.findViewById<TextView>(R.id.gamification_text) }

    /**
     * The on/off value last drawn. It is null until the first update, so the first redraw does not
     * count as a change.
     */
    private var shownOn: Boolean? = null
    private val preferences by lazy { Config.getInstance(activity).getSharedPreference(activity) }
    private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "vpn_enabled" || key == "pause_expiration") redraw()
    }
    private val pauseExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = redraw()
    }

    /**
     * Compares the value before and after update. Any change of the shown value re-initializes the
     * web-app card, and only off to on runs onVpnConnected. For example, null to true on the first
     * redraw does neither.
     */
    private fun redraw() = activity.runOnUiThread {
        val wasOn = shownOn
        update()
        if (wasOn != null && wasOn != shownOn) activity.webAppCard.initialize()
        if (wasOn == false && shownOn == true) onVpnConnected()
    }

    fun initialize() {
        toggleButton.setOnClickListener {
            // Follows config.isVpnOn, not the shown state. So while paused, this button turns the
            // VPN fully off and schedules the disabled reminder.
            if (Config.getInstance(activity).isVpnOn) {
                VpnDisabledNotifierWorker.schedule(activity)
                VpnConnector.disconnectVpn(activity, true)
            } else {
                AnalyticsHelper.vpnFragmentEnableVpn(activity)
                VpnConnector.connectVpn(null, activity)
            }
        }
        pauseButton.setOnClickListener {
            if (VpnPauseExpirationCheck.isPaused(activity)) {
                AnalyticsHelper.vpnPauseFinishedMainUi(activity)
                VpnConnector.unpauseVpn(activity)
            } else {
                AnalyticsHelper.vpnPausedFromMainUi(activity)
                VpnConnector.pauseVpn(activity, PauseVpnSwitch.PAUSE_SECONDS)
            }
        }
    }

    fun onResume() {
        preferences.registerOnSharedPreferenceChangeListener(stateListener)
        PauseExpirationWorker.registerExpiredReceiver(activity, pauseExpiredReceiver)
        redraw() // also catches a change made while the screen was away (e.g. behind the VPN permission dialog)
    }

    fun onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(stateListener)
        activity.unregisterReceiver(pauseExpiredReceiver)
    }

    private fun update() {
        val config = Config.getInstance(activity)
        val paused = VpnPauseExpirationCheck.isPaused(config)
        // Paused counts as not on even while the VPN is switched on. For example, isVpnOn true
        // with a future pause_expiration gives shownOn false and the paused text and colour.
        val on = config.isVpnOn && !paused
        shownOn = on
        stateText.setText(if (paused) R.string.vpn_paused else if (on) R.string.vpn_on else R.string.vpn_off)
        toggleButton.setText(if (config.isVpnOn) R.string.turn_vpn_off else R.string.turn_vpn_on)
        // The pause button is usable only while the VPN is switched on, paused or not.
        pauseButton.isEnabled = config.isVpnOn
        pauseButton.setText(if (paused) R.string.resume else R.string.pause)
        background.setBackgroundColor(
            when {
                paused -> ContextCompat.getColor(activity, R.color.vpn_paused)
                on -> getResourceProvider(activity).vpnUiColors.vpnOn
                else -> ContextCompat.getColor(activity, R.color.vpn_off)
            }
        )
        updateGamification()
    }

    fun updateGamification() {
        val helper = GamificationHelper(activity)
        // The day count covers only the running streak, in whole days rounded down; for example,
        // 36 hours gives 1. The tier uses the stored total plus the streak.
        gamificationText.text = activity.getString(
            R.string.gamification_tier,
            helper.currentTier.name,
            helper.getCurrentStreak() / TimeUtils.ONE_DAY
        )
    }
}
