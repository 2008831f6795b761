/*
 * A settings switch that turns the VPN off or back on when the user flips it, and keeps the pause
 * switch in step. Each three constructors it calls builds the same change listener, and init then
 * installs it and sets the app-named title; the four-argument constructor hands off to the
 * three-argument one. Toggles reach the VPN only after setServiceProvider supplies an activity
 * whose service is non-null. updateState refreshes the switch from the shared Config.
 */
package com.selvolio.android.view.preference

import android.content.Context
import android.preference.Preference
import android.preference.SwitchPreference
import android.util.AttributeSet
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.service.worker.VpnDisabledNotifierWorker
import com.selvolio.android.ui.SettingsActivity
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.vpn.VpnConnector

class EnableVpnSwitch : SwitchPreference {

    /**
     * The Config instance from Config.getInstance. The listener writes to it, and updateState
     * reads isVpnOn from it.
     */
    internal var config: Config
    private val appTitle: String
    /**
     * Assigned in every constructor before init runs, since init installs it as this preference's
     * change listener.
     */
    internal val prefChanged: Preference.OnPreferenceChangeListener

    /**
     * Until this is set, and while its service is null, a toggle only flips the switch and leaves
     * the VPN untouched.
     */
    internal var serviceProvider: SettingsActivity? = null
    /**
     * Optional. When set, its updateState is called after each toggle that reaches the VPN.
     */
    internal var pausedSwitch: PauseVpnSwitch? = null

    constructor(context: Context) : super(context) {

        // getContext() returns the context just passed to super, so the app name comes from that
        // same context.
        appTitle = getResourceProvider(getContext()).appName
        config = Config.getInstance(
                context
        )
        // Disables or re-enables the VPN when the switch is toggled
        prefChanged = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                if (serviceProvider != null
                        && serviceProvider!!.service != null) {
                    // Preference change listeners run before the new value is applied, so
                    // isChecked still holds the old state. A value of true here means the user is
                    // switching the VPN off.
                    val isChecked = (preference as SwitchPreference).isChecked
                    if (isChecked) {
                        AnalyticsHelper.vpnDisabledFromSettings(context)
                        VpnDisabledNotifierWorker.schedule(context)
                        VpnConnector.disconnectVpn(context, true)
                        // Disabling from settings also clears any pending pause by storing 0 under
                        // pause_expiration.
                        config.write(
                                context,
                                "pause_expiration",
                                0)
                    } else {
                        AnalyticsHelper.vpnReenabledFromSettings(context)
                        // The reconnect needs both the activity's service and the activity itself.
                        // Both were checked non-null above.
                        VpnConnector.connectVpn(
                                serviceProvider!!.service,
                                serviceProvider!!)
                    }

                    // Runs after either branch, so the pause switch can show the state that was
                    // just stored or changed.
                    if (pausedSwitch != null) {
                        pausedSwitch!!.updateState()
                    }
                }
                // Returning true accepts the new switch value every time, even when the VPN block
                // above was skipped.
                return true
            }
        }
        init()
    }

    constructor(
            context: Context,
            attrs: AttributeSet
    ) : super(context, attrs) {
        appTitle = getResourceProvider(getContext()).appName
        config = Config.getInstance(
                getContext()
        )
        // This is the same logic as the first constructor's listener, but its context is the
        // constructor parameter. Any change to the toggle behaviour must be made in all three
        // listeners.
        prefChanged = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                if (serviceProvider != null
                        && serviceProvider!!.service != null) {
                    val isChecked = (preference as SwitchPreference).isChecked
                    if (isChecked) {
                        AnalyticsHelper.vpnDisabledFromSettings(context)
                        VpnDisabledNotifierWorker.schedule(context)
                        VpnConnector.disconnectVpn(context, true)
                        config.write(
                                context,
                                "pause_expiration",
                                0)

                    } else {
                        AnalyticsHelper.vpnReenabledFromSettings(context)
                        VpnConnector.connectVpn(
                                serviceProvider!!.service,
                                serviceProvider!!)
                    }
                    if (pausedSwitch != null) {
                        pausedSwitch!!.updateState()
                    }
                }
                return true
            }
        }
        init()
    }

    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyle: Int
    ) : super(context, attrs, defStyle) {
        appTitle = getResourceProvider(getContext()).appName
        config = Config.getInstance(
                getContext()
        )
        prefChanged = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                if (serviceProvider != null
                        && serviceProvider!!.service != null) {
                    val isChecked = (preference as SwitchPreference).isChecked
                    if (isChecked) {
                        AnalyticsHelper.vpnDisabledFromSettings(context)
                        VpnDisabledNotifierWorker.schedule(context)
                        VpnConnector.disconnectVpn(context, true)
                        config.write(
                                context,
                                "pause_expiration",
                                0)

                    } else {
                        AnalyticsHelper.vpnReenabledFromSettings(context)
                        VpnConnector.connectVpn(
                                serviceProvider!!.service,
                                serviceProvider!!)
                    }
                    if (pausedSwitch != null) {
                        pausedSwitch!!.updateState()
                    }
                }
                return true
            }
        }
        init()
    }

    // defStyleRes is not passed on
    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyle: Int,
            defStyleRes: Int
    ) : this(context, attrs, defStyle)

    /**
     * Called last in each constructor, because it reads prefChanged and appTitle and both must
     * already be assigned.
     */
    internal fun init() {
        onPreferenceChangeListener = prefChanged

        // The title is the core_enable_vpn string formatted with the app name.
        title = context.getString(R.string.core_enable_vpn, appTitle)
    }

    fun setServiceProvider(serviceProvider: SettingsActivity) {
        this.serviceProvider = serviceProvider
    }

    fun setPausedSwitch(pausedSwitch: PauseVpnSwitch) {
        this.pausedSwitch = pausedSwitch
    }

    /**
     * Setting isChecked in code does not call the change listener, so syncing from config.isVpnOn
     * never connects or disconnects the VPN.
     */
    fun updateState() {
        this.isChecked = config.isVpnOn
    }
}
