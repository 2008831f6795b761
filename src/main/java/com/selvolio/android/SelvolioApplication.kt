package com.selvolio.android

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.melvinia.beacon.Beacon
import com.selvolio.android.data.Config
import com.selvolio.android.service.worker.UpdateAvailableWorker
import com.selvolio.android.service.worker.UpdateVpnRegionsWorker
import com.selvolio.android.service.worker.VpnWatchdogWorker
import com.selvolio.android.util.DynamicShortcutUtils
import com.selvolio.android.util.FirstInstall
import com.selvolio.android.util.api.RemoteServer
import com.selvolio.android.util.getResourceProvider
import io.branch.referral.Branch

/**
 * Starts what the app runs from launch: the support Beacon, the referral SDK, the first-install
 * report, the background work and the launcher shortcut for the current VPN state. WorkManager is
 * initialised by its manifest provider where the platform runs it, else on demand from this class's
 * configuration (Robolectric installs no manifest providers).
 */
class SelvolioApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WorkManager.getInstance(this)
        Beacon.init(this, BEACON_ID, RemoteServer.url(Beacon.DEFAULT_API_URL))
        if (getResourceProvider(this).appFeatures.referralProgram) {
            Branch.getAutoInstance(this)
        }

        FirstInstall(this).execute()

        UpdateVpnRegionsWorker.schedule(this)
        UpdateAvailableWorker.schedule(this)
        if (Config.getInstance(this).isVpnOn) {
            VpnWatchdogWorker.schedule(this)
        }
        DynamicShortcutUtils(this).buildDynamicShortcuts()
    }

    companion object {
        const val BEACON_ID = "5d0b6f0e-7c1a-4a52-9f3e-2f6f2c7e9b41"
    }
}
