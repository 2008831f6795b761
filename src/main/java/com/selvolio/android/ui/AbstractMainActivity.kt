package com.selvolio.android.ui

import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.ui.BeaconActivity
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.util.DynamicShortcutUtils
import com.selvolio.android.util.FirstConnection
import com.selvolio.android.util.intro.IntroRunner
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.main_activity.QuickLaunchCard
import com.selvolio.android.util.main_activity.ReferralManager
import com.selvolio.android.util.main_activity.VpnStateUiPresenter
import com.selvolio.android.util.main_activity.WebAppCard
import com.selvolio.android.util.notification.VpnDisabledNotifier
import com.selvolio.android.util.vpn.VpnConnector
import com.selvolio.android.util.vpn.VpnPauseExpirationCheck
import com.selvolio.android.view.ShareMenuView

/**
 * The main screen: VPN state, the Quick Launch and web-app cards, and the way to settings, help,
 * sharing and the speed test. The launcher shortcut and the VPN-disabled notification open it with
 * DynamicShortcutUtils.START_VPN_URI to turn the VPN on.
 */
abstract class AbstractMainActivity : ResultableActivity() {
    /** Set while the Quick Launch editor is open, so its targets reload on return. */
    var returningFromEditingQuickLaunch = false

    val vpnStateUiPresenter = VpnStateUiPresenter(this) { onVpnConnected() }
    private val quickLaunchCard = QuickLaunchCard(this)
    val webAppCard = WebAppCard(this)
    private val referralManager = ReferralManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AnalyticsHelper.openedMainActivity(this)

        vpnStateUiPresenter.initialize()
        findViewById<android.view.View>(R.id.share_button).setOnClickListener {
            AnalyticsHelper.vpnFragmentShare(this)
            ShareMenuView(this).show()
        }
        findViewById<android.view.View>(R.id.help_button).setOnClickListener {
            AnalyticsHelper.getHelpOpenedMainUI(this)
            BeaconActivity.open(this)
        }
        findViewById<android.view.View>(R.id.settings_button).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<android.view.View>(R.id.speed_test_nav).setOnClickListener {
            startActivity(Intent(this, SpeedTestActivity::class.java))
        }
        quickLaunchCard.initialize()
        handleStartVpnLink(intent)
    }

    override fun onStart() {
        super.onStart()
        referralManager.onStart()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        referralManager.onNewIntent(intent)
        handleStartVpnLink(intent)
    }

    override fun onResume() {
        super.onResume()
        vpnStateUiPresenter.onResume()
        webAppCard.initialize()
        if (returningFromEditingQuickLaunch) {
            returningFromEditingQuickLaunch = false
            quickLaunchCard.initialize()
        }
        if (Config.getInstance(this).forceRunIntro) {
            IntroRunner(this) {}.run {
                startIntro()
                markRerunsAsComplete()
            }
        }
    }

    override fun onPause() {
        vpnStateUiPresenter.onPause()
        super.onPause()
    }

    private fun onVpnConnected() {
        val firstConnection = FirstConnection(this)
        firstConnection.checkFirstTime { firstConnection.checkCertInstall() }
    }

    private fun handleStartVpnLink(intent: Intent) {
        if (intent.dataString != DynamicShortcutUtils.START_VPN_URI) return
        intent.data = null
        if (intent.getBooleanExtra(VpnDisabledNotifier.EXTRA_FROM_NOTIFICATION, false)) {
            AnalyticsHelper.vpnReenabledFromNotification(this)
        } else {
            AnalyticsHelper.vpnEnabledFromLauncherShortcut(this)
        }
        if (VpnPauseExpirationCheck.isPaused(this)) {
            VpnConnector.unpauseVpn(this)
        } else {
            VpnConnector.connectVpn(null, this)
        }
    }
}
