/*
 * Builds the settings screen from the core_settings preference XML, then removes entries that do
 * not apply to this build, OS version or app state, and attaches click and change listeners to the
 * rest. All setup happens in one pass in onCreate, which first caches the host as a
 * SettingsActivity; the listeners rely on that cached reference and on the fragment still being
 * attached. The notification-blocking entry is the one entry revisited later: onActivityResult
 * checks notification policy access again when the system settings screen returns, and hides the
 * entry once access is granted.
 */
package com.selvolio.android.ui

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import com.selvolio.android.ui.web_app_launcher.BlockWebAppChecklistActivity
import com.selvolio.android.util.CertificateManager
import com.selvolio.android.util.EmailGenerator
import com.selvolio.android.util.getResourceProvider
import com.selvolio.android.util.logging.AnalyticsHelper
import com.selvolio.android.util.youtube.BlockYoutubeChecklistPresenter
import com.selvolio.android.view.ShareMenuView
import com.selvolio.android.view.preference.EnableVpnSwitch
import com.selvolio.android.view.preference.PauseVpnSwitch
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity

class SettingsFragment : PreferenceFragment() {
    /**
     * Set in onCreate from the host activity and read with !! inside listeners, so clicks assume
     * the fragment is still attached to a SettingsActivity.
     */
    private var settingsActivity: SettingsActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            val listView = view.findViewById<ListView>(android.R.id.list)
            // Clears the padding on the list view that PreferenceFragment inflates, so preference
            // rows reach the edges of the screen.
            listView.setPadding(0, 0, 0, 0)
        }
        return view
    }

    /**
     * Click listener that starts one fixed intent, built when the listener is created rather than
     * on each click; returning true marks the click as handled.
     */
    private class StartIntentClickListener(private val context: Context, private val intent: Intent) :
        Preference.OnPreferenceClickListener {

        override fun onPreferenceClick(preference: Preference): Boolean {
            context.startActivity(intent)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This cast throws if the fragment is hosted by any other activity; every later
        // settingsActivity!! relies on it having succeeded.
        settingsActivity = activity as SettingsActivity
        addPreferencesFromResource(R.xml.core_settings)

        // The debug category is shown only when the resource provider reports a debug build.
        if (!getResourceProvider(this).isDebug) {
            preferenceScreen.removePreference(findPreference("debug_category"))
        }

        val preference = findPreference(
            resources.getString(R.string.core_pref_block_vpn_notification),
        )

        // The nullable cast keeps a missing notification service from crashing; InlinedApi is
        // suppressed because the policy-access check below sits behind the Android O test.
        @SuppressLint("InlinedApi") val notificationManager =
            settingsActivity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager != null &&
            !notificationManager.isNotificationPolicyAccessGranted
        ) {
            // Wired only on Android O or later, and only while notification policy access is still
            // missing. A click shows a warning, then opens the notification listener settings
            // under NOTIFICATION_ACCESS_RESULT so that onActivityResult can check again.
            preference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    Toast.makeText(
                        settingsActivity!!,
                        R.string.core_block_vpn_notification_warning,
                        Toast.LENGTH_SHORT,
                    ).show()
                    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    startActivityForResult(intent, NOTIFICATION_ACCESS_RESULT)
                    true
                }
        } else {
            // Hidden on older OS versions, when the notification service is unavailable, or when
            // access has already been granted.
            preferenceScreen.removePreference(preference)
        }

        val pauseVpnSwitch = findPreference(getString(R.string.core_pref_pause)) as PauseVpnSwitch
        val enableVpnSwitch = findPreference(getString(R.string.core_pref_enable)) as EnableVpnSwitch
        // Both switches come from the same XML. The enable switch is given the activity as its
        // service provider and a reference to the pause switch, which ties the two switches
        // together.
        enableVpnSwitch.setServiceProvider(settingsActivity!!)
        enableVpnSwitch.setPausedSwitch(pauseVpnSwitch)

        val certManager = CertificateManager.getInstance(activity!!)
        // With the CA certificate installed, the install entry is removed from the vpn category.
        // Otherwise a tap opens InstallCaCertActivity, tagged with the settings source for
        // analytics.
        if (certManager.isCertificateInstalled) {
            (findPreference("vpn") as PreferenceCategory)
                .removePreference(findPreference("install_certs"))
        } else {
            val installCertsPreference = findPreference("install_certs")
            installCertsPreference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    startActivity(InstallCaCertActivity.getIntent(activity!!, AnalyticsHelper.CA_CERT_METHOD_SETTINGS))
                    true
                }
            // Builds that use adblock wording reword the entry to offer blocking more ads.
            if (getResourceProvider(this).appFeatures.useAdblockStrings) {
                installCertsPreference.setTitle(R.string.core_block_more_ads_main_screen)
                installCertsPreference.setSummary(R.string.core_block_more_ads_summary)
            }
        }

        val pushNotificationPreference = findPreference(getString(R.string.core_pref_allow_push_notifications))
        // Copies the new switch value into Config under allow_push_notifications. Returning true
        // also lets the preference store its own value.
        pushNotificationPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val enabledPushNotification = newValue as Boolean

            Config.getInstance(activity!!).write(activity!!, "allow_push_notifications", enabledPushNotification)

            true
        }

        val youtubeCategory = findPreference(getString(R.string.core_pref_category_youtube)) as PreferenceCategory
        // When YouTube support is off, the whole category is removed and none of its listeners are
        // set.
        if (!getResourceProvider(this).appFeatures.youtubeSupport) {
            preferenceScreen.removePreference(youtubeCategory)
        } else {
            val launcherIconPreference =
                findPreference(getString(R.string.core_pref_youtube_launcher_icon)) as SwitchPreference
            val launcherSetupPreference = findPreference(getString(R.string.core_pref_youtube_setup))

            // Turns the component named "<package>.Launcher" on or off to match the switch.
            // DONT_KILL_APP keeps the app's process alive while the change is applied, and the
            // toast warns that launchers may be slow to show it.
            launcherIconPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val enabled = newValue as Boolean
                    val packageName = activity!!.application.packageName
                    val packageManager = activity!!.packageManager
                    packageManager.setComponentEnabledSetting(
                        ComponentName(packageName, "$packageName.Launcher"),
                        if (enabled) {
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        } else {
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        },
                        PackageManager.DONT_KILL_APP,
                    )
                    Toast.makeText(
                        activity!!,
                        "It may take a minute for your launcher app to recognize this change.",
                        Toast.LENGTH_SHORT,
                    )
                        .show()
                    true
                }
            // The setup entry is dropped once the checklist presenter reports that launching is
            // enabled; until then it opens BlockWebAppChecklistActivity.
            if (BlockYoutubeChecklistPresenter.isLaunchEnabled(activity!!)) {
                youtubeCategory.removePreference(launcherSetupPreference)
            } else {
                launcherSetupPreference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        startActivity(
                            Intent(activity!!, BlockWebAppChecklistActivity::class.java),
                        )
                        true
                    }
            }

            // The icon toggle is removed when the feature flag is off, even though its listener
            // was already attached above.
            if (!getResourceProvider(this).appFeatures.youtubeLauncherIcon) {
                youtubeCategory.removePreference(launcherIconPreference)
            }
        }

        // Writes force_run_intro to Config, then leaves settings through the activity's back
        // handling.
        findPreference("intro_tutorial").onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                Config.getInstance(settingsActivity!!).write(settingsActivity!!, "force_run_intro", true)
                if (settingsActivity != null) {
                    settingsActivity!!.onBackPressed()
                }
                true
            }
        findPreference("faq").onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                AnalyticsHelper.getHelpOpenedSettings(activity!!)
                BeaconActivity.open(activity!!)
                true
            }
        findPreference("contact").onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                AnalyticsHelper.settingsContactUs(activity!!)
                BeaconActivity.open(activity!!, BeaconScreens.CONTACT_FORM_SCREEN, ArrayList())
                true
            }
        findPreference("email_support").onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // EmailGenerator supplies the recipients, subject and body. ACTION_SENDTO with a
                // bare mailto: URI limits the handlers to email apps.
                val email = EmailGenerator(activity!!)
                startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, email.to)
                        .putExtra(Intent.EXTRA_SUBJECT, email.subject).putExtra(Intent.EXTRA_TEXT, email.body),
                )
                true
            }

        // The privacy policy intent is built once, here in onCreate, from the provider's help link
        // and reused for every click.
        findPreference("privacy").onPreferenceClickListener =
            StartIntentClickListener(
                settingsActivity!!,
                WebViewActivity.createIntent(
                    activity!!,
                    getResourceProvider(this).helpLinks.privacyPolicy,
                ),
            )

        findPreference("share").onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                AnalyticsHelper.settingsShare(activity!!)
                ShareMenuView(activity!!).show()
                true
            }

        if (getResourceProvider(this).appFeatures.useAdblockStrings) {
            (findPreference("share_app_category") as PreferenceCategory)
                .removePreference(findPreference("rate_our_app"))
        } else {
            findPreference("rate_our_app").onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    AnalyticsHelper.settingsRateIt(activity!!)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(
                        String.format(RATE_URI_FORMAT, activity!!.application.packageName),
                    )
                    startActivity(intent)
                    true
                }
        }

        // Shows the installation ID from Installation as the entry's summary.
        findPreference("account_id").summary = Installation.getInstance(activity!!.applicationContext).id()

        findPreference("version").summary = version

        // The expiration row is kept only while the stored timestamp, in milliseconds, is still in
        // the future. A stored value of 0 always hides it.
        if (Config.getInstance(activity!!).subscriptionExpiration < System.currentTimeMillis()) {
            (
                findPreference(
                    getString(R.string.core_pref_category_advanced),
                ) as PreferenceCategory
                ).removePreference(findPreference(getString(R.string.core_pref_subscription_expiration)))
        }

        val downloadUpdatePreference = findPreference(getString(R.string.core_pref_download_update))
        // The download-update entry exists only when the update system feature is on; otherwise it
        // is removed from the advanced category.
        if (!getResourceProvider(this).appFeatures.updateSystem) {
            (findPreference(getString(R.string.core_pref_category_advanced)) as PreferenceCategory).removePreference(
                downloadUpdatePreference,
            )
        } else {
            downloadUpdatePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(Intent(activity, DownloadUpdateActivity::class.java))
                true
            }
        }
    }

    /**
     * Looks up this app's own version name. A NameNotFoundException for its own package is treated
     * as impossible and rethrown as an AssertionError.
     */
    private val version: String
        get() {
            try {
                return activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionName
            } catch (e1: PackageManager.NameNotFoundException) {
                throw AssertionError(e1)
            }
        }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is ignored; access is queried directly instead. If access is still
        // missing, the entry stays so the user can try again.
        if (requestCode == NOTIFICATION_ACCESS_RESULT) {
            val preference =
                findPreference(resources.getString(R.string.core_pref_block_vpn_notification))

            @SuppressLint("InlinedApi") val notificationManager =
                settingsActivity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

            if (preference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager != null && notificationManager.isNotificationPolicyAccessGranted
            ) {
                preferenceScreen.removePreference(preference)
            }
        }
    }

    companion object {
        /**
         * Request code that links the click on the notification entry to its result in
         * onActivityResult.
         */
        private const val NOTIFICATION_ACCESS_RESULT = 11245
        private val TAG = SettingsFragment::class.java.simpleName
        /**
         * Public so that other code can build the same store link; %s receives the package name.
         */
        const val RATE_URI_FORMAT = "market://details?id=%s"
    }
}
