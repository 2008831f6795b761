/*
 * On first install, reports the install to analytics and to FirstInstallApi. It also reports the
 * CA certificate install if a certificate is already present, and schedules the VPN-disabled
 * notification worker.
 */
package com.selvolio.android.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.selvolio.android.service.worker.VpnDisabledNotifierWorker
import com.selvolio.android.util.api.FirstInstallApi
import com.selvolio.android.util.api.UserCaCertInstallApi
import com.selvolio.android.util.logging.AnalyticsHelper

/**
 * The internal constructor lets callers supply the preferences, APIs and certificate manager; the
 * public one wires up the defaults.
 */
class FirstInstall internal constructor(
    private val context: Context,
    private val sharedPrefs: SharedPreferences,
    private val firstTimeApi: FirstInstallApi,
    private val caCertInstallApi: UserCaCertInstallApi,
    private val certManager: CertificateManager
) {

    constructor(context: Context) : this(
        context,
        PreferenceManager.getDefaultSharedPreferences(context),
        FirstInstallApi(context),
        UserCaCertInstallApi(context),
        CertificateManager.getInstance(context)
    )

    fun execute() {
        // Runs only while FIRST_TIME_KEY reads false or is absent.
        if (!sharedPrefs.getBoolean(FIRST_TIME_KEY, false)) {
            AnalyticsHelper.androidInstall(context)
            firstTimeApi.execute()
            // The certificate report is sent only when the certificate is already installed at
            // this point.
            if (certManager.isCertificateInstalled) {
                caCertInstallApi.execute()
            }
            scheduleVpnNotification()
        }
    }

    internal fun scheduleVpnNotification() {
        VpnDisabledNotifierWorker.schedule(context)
    }

    companion object {

        const val FIRST_TIME_KEY = "firstTime"
    }

}
