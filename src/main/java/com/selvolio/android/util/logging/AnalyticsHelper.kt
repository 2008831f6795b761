/*
 * Records named analytics events for the app: each public method maps a UI or VPN occurrence to
 * one or two event-name strings and hands them to the shared private logEvent. Outside
 * Robolectric, logEvent sends each event to Firebase Analytics and Facebook App Events, forwards
 * it to Amplitude only when the name is in ENABLED_EVENTS, and writes it to the verbose log. Many
 * methods log a source-specific event followed by a generic one, so totals can be counted and
 * split by entry point. Optional key/value data travels as EventParam pairs. caCertInstalled also
 * sets an Amplitude user property and may send a one-off Facebook achievement gated by a Config
 * flag.
 */
package com.selvolio.android.util.logging

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import com.selvolio.android.data.Config
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused", "UNUSED_PARAMETER")
object AnalyticsHelper {

  /**
   * Values for the method argument of caCertInstallerShown and caCertInstallerFinished. For
   * example, CA_CERT_METHOD_NOTIFICATION produces the event CA_CERT_OPENED_FROM_NOTIFICATION.
   */
  const val CA_CERT_METHOD_SETTINGS = "SETTINGS"
  const val CA_CERT_METHOD_MAIN_ACTIVITY = "MAIN_ACTIVITY"
  const val CA_CERT_METHOD_NOTIFICATION = "NOTIFICATION"

  /**
   * Passed as type to webAppOpenedFromLink or webAppOpenedFromUi, which log the string itself as
   * the event name. Only the YouTube and Instagram pairs appear in ENABLED_EVENTS, so the Twitter,
   * Facebook and Reddit ones never reach Amplitude.
   */
  const val YOUTUBE_FROM_LINK = "YOUTUBE_OPENED_FROM_LINK"
  const val YOUTUBE_OPENED_FROM_UI = "YOUTUBE_OPENED_FROM_UI"

  const val INSTAGRAM_FROM_LINK = "INSTAGRAM_OPENED_FROM_LINK"
  const val INSTAGRAM_OPENED_FROM_UI = "INSTAGRAM_OPENED_FROM_UI"

  const val TWITTER_FROM_LINK = "TWITTER_OPENED_FROM_LINK"
  const val TWITTER_OPENED_FROM_UI = "TWITTER_OPENED_FROM_UI"

  const val FACEBOOK_FROM_LINK = "FACEBOOK_OPENED_FROM_LINK"
  const val FACEBOOK_OPENED_FROM_UI = "FACEBOOK_OPENED_FROM_UI"

  const val REDDIT_FROM_LINK = "REDDIT_OPENED_FROM_LINK"
  const val REDDIT_OPENED_FROM_UI = "REDDIT_OPENED_FROM_UI"

  private const val VPN_FRAGMENT_SHARE = "VPN_FRAGMENT_SHARE"
  private const val VPN_FRAGMENT_INTERNET_DIALOG = "VPN_FRAGMENT_INTERNET_DIALOG"

  private const val VPN_FRAGMENT_ENABLE_VPN = "VPN_FRAGMENT_ENABLE_VPN"

  private const val VPN_WATCHDOG_RESTART = "VPN_WATCHDOG_RESTART"
  private const val VPN_WATCHDOG_OK = "VPN_WATCHDOG_OK"

  private const val VPN_CONNECTED_TO_INTERNET = "USER_IS_CONNECTED_TO_INTERNET"
  private const val VPN_NOT_CONNECTED_TO_INTERNET = "USER_IS_NOT_CONNECTED_TO_INTERNET"

  private const val OPENED_APP = "OPENED_MAIN_ACTIVITY"
  private const val OPENED_SETTING = "OPENED_SETTINGS"

  private const val SHARE_TO_FACEBOOK = "SHARE_TO_FACEBOOK"
  private const val SHARE_TO_TWITTER = "SHARE_TO_TWITTER"
  private const val SHARE_GENERICALLY = "SHARE_GENERICALLY"

  private const val ANDROID_INSTALL = "ANDROID_INSTALL"
  private const val API_FIRST_INSTALL = "API_FIRST_INSTALL"
  private const val API_CA_CERT_INSTALL = "API_CA_CERT_INSTALL"
  private const val API_USER_STATISTICS = "API_USER_STATISTICS"

  private const val SETTINGS_RATE_IT = "SETTINGS_RATE_IT"
  private const val SETTINGS_SHARE = "SETTINGS_SHARE"
  private const val SETTINGS_CONTACT_US = "SETTINGS_CONTACT_US"
  private const val SETTINGS_DISABLE_VPN = "SETTINGS_DISABLE_VPN"
  private const val SETTINGS_PRIVACY = "SETTINGS_PRIVACY_POLICY"
  private const val SETTINGS_FAQ = "SETTINGS_FAQ"

  private const val PESKY_NOTIFICATION_CLEARED = "PESKY_NOTIFICATION_CLEARED"
  private const val PESKY_NOTIFICATION_STILL_INSTALLED = "PESKY_NOTIFICATION_STILL_INSTALLED"
  private const val NETWORK_AUTH_ERROR = "NETWORK_AUTH_ERROR"
  private const val NETWORK_PEER_AUTH_ERROR = "NETWORK_PEER_AUTH_ERROR"
  private const val NETWORK_LOOKUP_ERROR = "NETWORK_LOOKUP_ERROR"
  private const val NETWORK_UNREACHABLE_ERROR = "NETWORK_UNREACHABLE_ERROR"
  private const val NETWORK_GENERIC_ERROR = "NETWORK_GENERIC_ERROR"
  private const val LOLLIPOP_NULL_ERROR = "LOLLIPOP_NULL_ERROR"
  private const val UNSUPPORTED_VPN_DEVICE = "UNSUPPORTED_VPN_DEVICE"
  private const val COULD_NOT_REQUEST_VPN_ACCESS = "COULD_NOT_REQUEST_VPN_ACCESS"
  private const val VPN_CONNECTION_ERROR = "VPN_CONNECTION_ERROR"
  private const val FAILED_VPN_PREPARATION = "FAILED_VPN_PREPARATION"

  private const val CA_CERT_NOTIFICATION_SHOWN = "CA_CERT_NOTIFICATION_SHOWN"
  private const val VPN_DISABLED_NOTIFICATION_SHOWN = "VPN_DISABLED_NOTIFICATION_SHOWN"

  private const val CA_CERT_INSTALLER_OPENED = "CA_CERT_INSTALLER_OPENED"
  /**
   * Prefix joined with the caller's method string, so the full event name exists only at call time
   * and never matches anything in ENABLED_EVENTS.
   */
  private const val CA_CERT_INSTALLER_OPENED_FROM = "CA_CERT_OPENED_FROM_"

  private const val CA_CERT_INSTALLER_FINISHED = "CA_CERT_INSTALLER_FINISHED"
  private const val CA_CERT_INSTALLER_FINISHED_FROM = "CA_CERT_FINISHED_FROM_"

  private const val CA_CERT_INSTALLED = "CA_CERT_INSTALLED"
  private const val CA_CERT_INSTALLATION_CANCELLED = "CA_CERT_INSTALLATION_CANCELLED"

  private const val VPN_PAUSE_STARTED_FROM_WIDGET = "VPN_PAUSE_STARTED_FROM_WIDGET"
  private const val VPN_PAUSE_STARTED_FROM_SETTINGS = "VPN_PAUSE_STARTED_FROM_SETTINGS"
  private const val VPN_PAUSE_STARTED_FROM_MAIN_UI = "VPN_PAUSE_STARTED_FROM_MAIN_UI"

  private const val VPN_PAUSE_STARTED = "VPN_PAUSE_STARTED"

  private const val VPN_PAUSE_FINISHED_FROM_WIDGET = "VPN_PAUSE_FINISHED_FROM_WIDGET"
  private const val VPN_PAUSE_FINISHED_FROM_SETTINGS = "VPN_PAUSE_FINISHED_FROM_SETTINGS"
  private const val VPN_PAUSE_FINISHED_FROM_MAIN_UI = "VPN_PAUSE_FINISHED_FROM_MAIN_UI"

  private const val VPN_PAUSE_FINISHED = "VPN_PAUSE_FINISHED"
  private const val VPN_PAUSE_EXPIRED = "VPN_PAUSE_EXPIRED"

  private const val VPN_DISABLED_FROM_SETTINGS = "VPN_DISABLED_FROM_SETTINGS"
  private const val VPN_DISABLED = "VPN_DISABLED"

  private const val VPN_REENABLED_FROM_SETTINGS = "VPN_REENABLED_FROM_SETTINGS"
  private const val VPN_REENABLED_FROM_MAIN_UI = "VPN_REENABLED_FROM_MAIN_UI"
  private const val VPN_REENABLED_FROM_NOTIFICATION = "VPN_REENABLED_FROM_NOTIFICATION"
  private const val VPN_REENABLED_FROM_LAUNCHER_SHORTCUT = "VPN_REENABLED_FROM_LAUNCHER_SHORTCUT"
  private const val VPN_REENABLED = "VPN_REENABLED"

  private const val VPN_REGION_CHANGED = "VPN_REGION_CHANGED"

  private const val OPENED_SECURITY_TEST_UI = "OPENED_SECURITY_TEST_UI"

  private const val OPENED_SPEED_TEST_UI = "OPENED_SPEED_TEST_UI"
  private const val START_REGION_SPEED_TEST = "START_REGION_SPEED_TEST"
  private const val FINISH_REGION_SPEED_TEST = "FINISH_REGION_SPEED_TEST"

  private const val IAP_PURCHASE_BUTTON_SHOWN = "IAP_BUTTON_SHOWN_ON_MAIN_UI"
  private const val IAP_CLICKED_BUTTON_ON_MAIN_UI = "IAP_CLICKED_BUTTON_ON_MAIN_UI"
  private const val IAP_MADE_IT_TO_SECOND_TUTORIAL_PAGE = "IAP_MADE_IT_TO_SECOND_TUTORIAL_PAGE"
  private const val IAP_SELECTED_A_SUBSCRIPTION = "IAP_SELECTED_A_SUBSCRIPTION"
  private const val IAP_CANCELLED_PLAY_STORE_PROCESS = "IAP_CANCELLED_PLAY_STORE_PROCESS"
  private const val IAP_SUCCESSFULLY_MADE_PURCHASE = "IAP_SUCCESSFULLY_MADE_PURCHASE"

  private const val QUICK_LAUNCHED_APP = "QUICK_LAUNCHED_AN_APP"
  private const val QUICK_LAUNCHED_APP_FALLBACK = "QUICK_LAUNCHED_UNINSTALLED_APP_TO_FALLBACK_URL"
  private const val EDITED_QUICK_LAUNCH_LOCATIONS = "EDITED_QUICK_LAUNCH_TARGET_LOCATIONS"
  private const val ADDED_CUSTOM_QUICK_LAUNCH_TARGET = "ADDED_CUSTOM_QUICK_LAUNCH_TARGET"
  private const val DELETED_QUICK_LAUNCH_TARGET = "DELETED_QUICK_LAUNCH_TARGET"

  private const val RATE_IT_SHOWN = "RATE_IT_SHOWN"
  private const val RATE_IT_ON_STORE = "RATE_IT_ON_STORE_CLICKED"

  private const val UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION"
  private const val UPDATE_NOTIFICATION_FAILED_INITIALIZATION = "UPDATE_NOTIFICATION_FAILED_INITIALIZATION"

  private const val YOUTUBE_CHECKLIST = "YOUTUBE_CHECKLIST_PAGE_OPENED"

  private const val GET_HELP_OPENED_MAIN_UI = "MELVINIA_OPENED_MAIN_UI"
  private const val GET_HELP_OPENED_SETTINGS = "MELVINIA_OPENED_SETTINGS"

  private const val INTRO_TUTORIAL_STARTED = "INTRO_TUTORIAL_STARTED"
  private const val INTRO_TUTORIAL_FINISHED = "INTRO_TUTORIAL_FINISHED"

  /**
   * User-property key, not an event name. It is set to true on the Amplitude user after a
   * successful CA certificate install.
   */
  private const val PROPERTY_HAS_CA_CERT_INSTALLED = "has_installed_ca_cert"

  // Only these events are also sent to Amplitude
  private val ENABLED_EVENTS = listOf(
    VPN_CONNECTION_ERROR, // errors

  // Settings UI
  OPENED_SETTING,

    // First install events
  ANDROID_INSTALL,
    API_FIRST_INSTALL,

    // Settings events
  SETTINGS_DISABLE_VPN,

    // CA Cert install events
  CA_CERT_INSTALLED,
    CA_CERT_INSTALLATION_CANCELLED,

    // VPN pause and disable events
  VPN_PAUSE_STARTED,
    VPN_PAUSE_FINISHED,
    VPN_DISABLED,

    // Region change
  VPN_REGION_CHANGED,

    // Security test UI
  OPENED_SECURITY_TEST_UI,


    // Speedtest UI
  START_REGION_SPEED_TEST,


    // Launch an app
  QUICK_LAUNCHED_APP,


    // Rate it >.<
  RATE_IT_SHOWN,
    RATE_IT_ON_STORE,

    // Web App
  YOUTUBE_FROM_LINK,
    YOUTUBE_OPENED_FROM_UI,

    INSTAGRAM_FROM_LINK,
    INSTAGRAM_OPENED_FROM_UI,

    // MELVINIA
  GET_HELP_OPENED_MAIN_UI,
    GET_HELP_OPENED_SETTINGS,

    SETTINGS_CONTACT_US
  )

  //region Logging Clients
  private fun getFacebookLogger(context: Context): AppEventsLogger {
    // A fresh AppEventsLogger is built on every call, so nothing is cached here between events.
    return AppEventsLogger.newLogger(context)
  }

  private fun getFirebaseLogger(context: Context): FirebaseAnalytics {
    // FirebaseAnalytics.getInstance returns the SDK's shared instance, so calling it once per
    // event does not create new clients.
    return FirebaseAnalytics.getInstance(context)
  }

  /**
   * Created on the first Amplitude-bound event and reused after that; by lazy synchronizes that
   * first access by default. Amplitude.getInstance() returns the same default instance that
   * caCertInstalled fetches directly for identify.
   */
  private val amplitudeLogger: AmplitudeClient by lazy { Amplitude.getInstance() }
  //endregion

  private class EventParam(val key: String, val value: String)

  /**
   * Common sink for every public method. It builds per-SDK parameter containers from params, fans
   * the event out to Firebase and Facebook, gates Amplitude on ENABLED_EVENTS and ends with a
   * verbose log line. With no params both containers stay empty, but the event is still sent.
   */
  private fun logEvent(context: Context, event: String, vararg params: EventParam) {
    /**
     * Build.FINGERPRINT is exactly "robolectric" under Robolectric, so unit tests exit here before
     * any SDK is touched. The check lives only in this method, so code that calls an SDK directly,
     * as caCertInstalled does, still runs.
     */
    if (Build.FINGERPRINT == "robolectric") {
      return
    }

    /**
     * Two parallel copies of the same pairs, because Amplitude takes a JSONObject and Facebook a
     * Bundle. A repeated key overwrites the earlier value in both.
     */
    val amplitudeParams = JSONObject()
    val facebookParams = Bundle()

    /**
     * JSONObject.put can throw JSONException and the catch sits outside the loop. A failure
     * therefore stops copying at that pair, both containers keep only the pairs already added, and
     * the event is still logged below.
     */
    try {
      for (param in params) {
        amplitudeParams.put(param.key, param.value)
        facebookParams.putString(param.key, param.value)
      }
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    /**
     * Firebase always gets a new empty Bundle. Parameters such as fastest_region therefore reach
     * only Facebook, plus Amplitude when the event is enabled.
     */
    getFirebaseLogger(context).logEvent(event, Bundle())
    getFacebookLogger(context).logEvent(event, facebookParams)

    /**
     * Linear lookup by string equality. For example, VPN_REGION_CHANGED passes and sends its three
     * parameters, while FINISH_REGION_SPEED_TEST and every IAP event fail and stay with Firebase
     * and Facebook only.
     */
    if (ENABLED_EVENTS.contains(event)) {
      amplitudeLogger.logEvent(event, amplitudeParams)
    }

    /**
     * Only the event name is logged, not its parameters.
     */
    Log.v("AnalyticsHelper", event)
  }

  //region Sharing
  fun shareToFacebook(context: Context) {
    logEvent(context, SHARE_TO_FACEBOOK)
  }

  fun shareToTwitter(context: Context) {
    logEvent(context, SHARE_TO_TWITTER)
  }

  fun shareGenerically(context: Context) {
    logEvent(context, SHARE_GENERICALLY)
  }
  //endregion

  //region Opening the app
  fun openedMainActivity(context: Context) {
    logEvent(context, OPENED_APP)
  }

  fun openedSettings(context: Context) {
    // OPENED_SETTINGS is in ENABLED_EVENTS, whereas OPENED_MAIN_ACTIVITY from openedMainActivity
    // is not.
    logEvent(context, OPENED_SETTING)
  }

  fun vpnConnectedToInternet(context: Context) {
    logEvent(context, VPN_CONNECTED_TO_INTERNET)
  }

  fun vpnNotConnectedToInternet(context: Context) {
    logEvent(context, VPN_NOT_CONNECTED_TO_INTERNET)
  }

  fun vpnFragmentEnableVpn(context: Context) {
    logEvent(context, VPN_FRAGMENT_ENABLE_VPN)
  }

  fun vpnConnectionError(context: Context) {
    // The only error event in ENABLED_EVENTS. The network, device and VPN setup errors further
    // down do not reach Amplitude.
    logEvent(context, VPN_CONNECTION_ERROR)
  }

  fun vpnFragmentShare(context: Context) {
    logEvent(context, VPN_FRAGMENT_SHARE)
  }

  fun vpnFragmentInternetDialog(context: Context) {
    logEvent(context, VPN_FRAGMENT_INTERNET_DIALOG)
  }

  fun vpnWatchdogRestart(context: Context) {
    logEvent(context, VPN_WATCHDOG_RESTART)
  }

  fun vpnWatchdogOk(context: Context) {
    logEvent(context, VPN_WATCHDOG_OK)
  }

  //endregion

  //region Settings
  fun settingsRateIt(context: Context) {
    logEvent(context, SETTINGS_RATE_IT)
  }

  fun settingsShare(context: Context) {
    logEvent(context, SETTINGS_SHARE)
  }

  fun settingsContactUs(context: Context) {
    // Of the settings events, only SETTINGS_CONTACT_US and SETTINGS_DISABLE_VPN are in
    // ENABLED_EVENTS. Rate it, share, privacy policy and FAQ stay with Firebase and Facebook.
    logEvent(context, SETTINGS_CONTACT_US)
  }

  fun settingsDisableVpn(context: Context) {
    logEvent(context, SETTINGS_DISABLE_VPN)
  }

  fun privacyPolicy(context: Context) {
    logEvent(context, SETTINGS_PRIVACY)
  }

  fun faq(context: Context) {
    logEvent(context, SETTINGS_FAQ)
  }
  //endregion

  //region Cleared notification & other errors
  fun peskyNotificationCleared(context: Context) {
    logEvent(context, PESKY_NOTIFICATION_CLEARED)
  }

  fun peskyNotificationStillInstalled(context: Context) {
    logEvent(context, PESKY_NOTIFICATION_STILL_INSTALLED)
  }

  /**
   * Network authentication error
   *
   * @param context Application Context
   */
  fun networkAuthError(context: Context) {
    logEvent(context, NETWORK_AUTH_ERROR)
  }

  /**
   * Network peer authentication error
   *
   * @param context Application Context
   */
  fun networkPeerAuthError(context: Context) {
    logEvent(context, NETWORK_PEER_AUTH_ERROR)
  }

  /**
   * Network lookup error
   *
   * @param context Application Context
   */
  fun networkLookupError(context: Context) {
    logEvent(context, NETWORK_LOOKUP_ERROR)
  }

  /**
   * Network unreachable error
   *
   * @param context Application Context
   */
  fun networkUnreachableError(context: Context) {
    logEvent(context, NETWORK_UNREACHABLE_ERROR)
  }

  /**
   * Generic network error
   *
   * @param context Application Context
   */
  fun networkGenericError(context: Context) {
    logEvent(context, NETWORK_GENERIC_ERROR)
  }

  /**
   * Lollipop null error
   *
   * @param context Application Context
   */
  fun lollipopNullError(context: Context) {
    logEvent(context, LOLLIPOP_NULL_ERROR)
  }

  /**
   * The VPN is not supported on the user's device
   *
   * @param context Application Context
   */
  fun unsupportedVpnDevice(context: Context) {
    logEvent(context, UNSUPPORTED_VPN_DEVICE)
  }

  /**
   * VPN access could not be requested
   *
   * @param context Application Context
   */
  fun couldNotRequestVpnAccess(context: Context) {
    logEvent(context, COULD_NOT_REQUEST_VPN_ACCESS)
  }

  /**
   * VPN preparation failed
   *
   * @param context Application context
   */
  fun failedVpnPreparation(context: Context) {
    logEvent(context, FAILED_VPN_PREPARATION)
  }
  //endregion

  //region Certificate and VPN Notifications
  fun caCertNotificationShown(context: Context) {
    logEvent(context, CA_CERT_NOTIFICATION_SHOWN)
  }

  fun vpnDisabledNotificationShown(context: Context) {
    logEvent(context, VPN_DISABLED_NOTIFICATION_SHOWN)
  }

  fun caCertInstallerShown(context: Context, method: String) {
    // Two events per call: the generic CA_CERT_INSTALLER_OPENED, then a per-source name. For
    // example, method "NOTIFICATION" gives CA_CERT_OPENED_FROM_NOTIFICATION. Any string is
    // accepted, and neither event reaches Amplitude.
    logEvent(context, CA_CERT_INSTALLER_OPENED)
    logEvent(context, CA_CERT_INSTALLER_OPENED_FROM + method)
  }
  //endregion

  //region Install Tracking
  fun caCertInstallerFinished(context: Context, method: String) {
    // Same pattern as caCertInstallerShown with the FINISHED names: method "SETTINGS" yields
    // CA_CERT_FINISHED_FROM_SETTINGS. Neither event is in ENABLED_EVENTS.
    logEvent(context, CA_CERT_INSTALLER_FINISHED)
    logEvent(context, CA_CERT_INSTALLER_FINISHED_FROM + method)
  }

  fun caCertInstalled(context: Context, certInstalled: Boolean) {
    // true logs CA_CERT_INSTALLED and false logs CA_CERT_INSTALLATION_CANCELLED. Both names are in
    // ENABLED_EVENTS, so the outcome reaches Amplitude either way.
    logEvent(context, if (certInstalled) CA_CERT_INSTALLED else CA_CERT_INSTALLATION_CANCELLED)

    // On success, notify Facebook and mark the Amplitude user as having the CA cert installed
    if (certInstalled) {
      // Runs after the event above and outside logEvent, so it is not subject to the Robolectric
      // check. Whether it sends anything depends on the Config flag read inside.
      sendCaCertEnabledEventToFacebook(context)

      val userIdentify = Identify()
      userIdentify.set(PROPERTY_HAS_CA_CERT_INSTALLED, true)
      // Updates the user property on the default Amplitude instance. A repeated successful install
      // simply sets the same true value again.
      Amplitude.getInstance().identify(userIdentify)
    }
  }

  //endregion

  //region Android Install Tracking
  fun androidInstall(context: Context) {
    // ANDROID_INSTALL and API_FIRST_INSTALL are in ENABLED_EVENTS. API_CA_CERT_INSTALL and
    // API_USER_STATISTICS from the next two methods are not.
    logEvent(context, ANDROID_INSTALL)
  }

  fun apiFirstInstall(context: Context) {
    logEvent(context, API_FIRST_INSTALL)
  }

  fun apiCaCertInstall(context: Context) {
    logEvent(context, API_CA_CERT_INSTALL)
  }

  fun apiUserStatistics(context: Context) {
    logEvent(context, API_USER_STATISTICS)
  }
  //endregion

  //region VPN pause
  fun vpnPausedFromWidget(context: Context) {
    // Source event first, then the generic VPN_PAUSE_STARTED. Only the generic one is in
    // ENABLED_EVENTS, so Amplitude counts each pause once whichever entry point started it, while
    // Firebase and Facebook see both events.
    logEvent(context, VPN_PAUSE_STARTED_FROM_WIDGET)
    logEvent(context, VPN_PAUSE_STARTED)
  }

  fun vpnPausedFromSettings(context: Context) {
    logEvent(context, VPN_PAUSE_STARTED_FROM_SETTINGS)
    logEvent(context, VPN_PAUSE_STARTED)
  }

  fun vpnPausedFromMainUi(context: Context) {
    logEvent(context, VPN_PAUSE_STARTED_FROM_MAIN_UI)
    logEvent(context, VPN_PAUSE_STARTED)
  }

  /**
   * Same pairing for the end of a pause. Amplitude receives only VPN_PAUSE_FINISHED, not the
   * widget, settings or main-UI variant.
   */
  fun vpnPauseFinishedFromWidget(context: Context) {
    logEvent(context, VPN_PAUSE_FINISHED_FROM_WIDGET)
    logEvent(context, VPN_PAUSE_FINISHED)
  }

  fun vpnPauseFinishedFromSettings(context: Context) {
    logEvent(context, VPN_PAUSE_FINISHED_FROM_SETTINGS)
    logEvent(context, VPN_PAUSE_FINISHED)
  }

  fun vpnPauseFinishedMainUi(context: Context) {
    logEvent(context, VPN_PAUSE_FINISHED_FROM_MAIN_UI)
    logEvent(context, VPN_PAUSE_FINISHED)
  }

  /**
   * An expiry also emits VPN_PAUSE_FINISHED. The Amplitude count of finished pauses therefore
   * includes expiries as well as the three manual paths.
   */
  fun vpnPauseExpired(context: Context) {
    logEvent(context, VPN_PAUSE_EXPIRED)
    logEvent(context, VPN_PAUSE_FINISHED)
  }
  //endregion

  //region User disabled/enabled the VPN
  fun vpnDisabledFromSettings(context: Context) {
    // VPN_DISABLED is enabled for Amplitude; VPN_DISABLED_FROM_SETTINGS is not.
    logEvent(context, VPN_DISABLED_FROM_SETTINGS)
    logEvent(context, VPN_DISABLED)
  }

  fun vpnReenabledFromSettings(context: Context) {
    logEvent(context, VPN_REENABLED_FROM_SETTINGS)
    // Neither VPN_REENABLED nor any of its source events is in ENABLED_EVENTS. Re-enables from
    // every entry point therefore reach only Firebase and Facebook, unlike VPN_DISABLED.
    logEvent(context, VPN_REENABLED)
  }

  fun vpnReenabledFromMainUi(context: Context) {
    logEvent(context, VPN_REENABLED_FROM_MAIN_UI)
    logEvent(context, VPN_REENABLED)
  }

  fun vpnEnabledFromLauncherShortcut(context: Context) {
    // Logs the REENABLED pair, so launcher-shortcut starts are counted under VPN_REENABLED with
    // the other re-enable paths.
    logEvent(context, VPN_REENABLED_FROM_LAUNCHER_SHORTCUT)
    logEvent(context, VPN_REENABLED)
  }

  fun vpnReenabledFromNotification(context: Context) {
    logEvent(context, VPN_REENABLED_FROM_NOTIFICATION)
    logEvent(context, VPN_REENABLED)
  }
  //endregion

  //region User explicitly used the Region UI
  fun updateVpnRegion(context: Context, location: String, oldRegion: String, newRegion: String) {
    // Example: location "settings", old "us", new "de" gives change_from_ui_component=settings,
    // old_region=us and new_region=de in both the JSON and the Bundle. The name is enabled, so all
    // three pairs reach Amplitude; Firebase gets none.
    logEvent(context, VPN_REGION_CHANGED, EventParam("change_from_ui_component", location), EventParam("old_region", oldRegion), EventParam("new_region", newRegion))
  }
  //endregion

  //region User checked out the vulnerability test page
  fun openedSecurityTestUi(context: Context) {
    logEvent(context, OPENED_SECURITY_TEST_UI)
  }
  //endregion

  //region Speed test events
  fun openedSpeedTestUi(context: Context) {
    // OPENED_SPEED_TEST_UI is not in ENABLED_EVENTS, but START_REGION_SPEED_TEST from
    // startSpeedTest is.
    logEvent(context, OPENED_SPEED_TEST_UI)
  }

  fun startSpeedTest(context: Context) {
    logEvent(context, START_REGION_SPEED_TEST)
  }

  fun finishSpeedTest(context: Context, fastestRegion: String) {
    // FINISH_REGION_SPEED_TEST is not enabled and Firebase gets no params, so fastest_region is
    // recorded only by Facebook.
    logEvent(context, FINISH_REGION_SPEED_TEST, EventParam("fastest_region", fastestRegion))
  }
  //endregion

  //region IAP
  fun iapButtonShownOnMainUi(context: Context) {
    logEvent(context, IAP_PURCHASE_BUTTON_SHOWN)
  }

  fun iapButtonClickedOnMainUi(context: Context) {
    logEvent(context, IAP_CLICKED_BUTTON_ON_MAIN_UI)
  }

  fun iapMadeItToSecondTutorialPage(context: Context) {
    logEvent(context, IAP_MADE_IT_TO_SECOND_TUTORIAL_PAGE)
  }

  fun iapSelectedASubscription(context: Context, productId: String) {
    // None of the IAP events is in ENABLED_EVENTS. product_id here, and reason in
    // iapCancelledPlayStoreProcess, reach Facebook only.
    logEvent(context, IAP_SELECTED_A_SUBSCRIPTION, EventParam("product_id", productId))
  }

  fun iapCancelledPlayStoreProcess(context: Context, reason: String) {
    logEvent(context, IAP_CANCELLED_PLAY_STORE_PROCESS, EventParam("reason", reason))
  }

  fun iapSuccessfullyMadePurchase(context: Context, productId: String) {
    logEvent(context, IAP_SUCCESSFULLY_MADE_PURCHASE, EventParam("product_id", productId))
  }
  //endregion

  //region Launching other apps from the dashboard
  fun quickLaunch(context: Context, packageName: String) {
    // QUICK_LAUNCHED_APP is enabled, so package_name goes to Amplitude as well as Facebook. The
    // fallback, edit, add and delete events below are not enabled.
    logEvent(context, QUICK_LAUNCHED_APP, EventParam("package_name", packageName))
  }

  fun quickLaunchToFallback(context: Context, packageName: String, fallbackUrl: String) {
    logEvent(context, QUICK_LAUNCHED_APP_FALLBACK, EventParam("package_name", packageName), EventParam("fallback_url", fallbackUrl))
  }

  fun editedQuickLaunchLocations(context: Context) {
    logEvent(context, EDITED_QUICK_LAUNCH_LOCATIONS)
  }

  fun addedCustomQuickLaunchTarget(context: Context, packageName: String) {
    logEvent(context, ADDED_CUSTOM_QUICK_LAUNCH_TARGET, EventParam("package_name", packageName))
  }

  fun deletedQuickLaunchTarget(context: Context, packageName: String) {
    logEvent(context, DELETED_QUICK_LAUNCH_TARGET, EventParam("package_name", packageName))
  }
  //endregion

  //region Rate it stuff
  fun rateItShown(context: Context) {
    // Both rate-it events, shown and clicked, are in ENABLED_EVENTS.
    logEvent(context, RATE_IT_SHOWN)
  }

  fun rateItClicked(context: Context) {
    logEvent(context, RATE_IT_ON_STORE)
  }
  //endregion

  //region Update check
  fun updateNotification(context: Context) {
    // Neither update-check event is in ENABLED_EVENTS.
    logEvent(context, UPDATE_NOTIFICATION)
  }

  fun updateNotificationFailedToInitialize(context: Context) {
    logEvent(context, UPDATE_NOTIFICATION_FAILED_INITIALIZATION)
  }
  //endregion

  fun webAppOpenedFromLink(context: Context, type: String) {
    // type is logged verbatim as the event name, without any check. TWITTER_FROM_LINK reaches only
    // Firebase and Facebook, while YOUTUBE_FROM_LINK also reaches Amplitude. This method and
    // webAppOpenedFromUi behave identically, so the link/UI split rests on which constant the
    // caller passes.
    logEvent(context, type)
  }

  fun webAppOpenedFromUi(context: Context, type: String) {
    logEvent(context, type)
  }

  //region Checklist, help and tutorial events
  fun youtubeOpenedChecklist(context: Context) {
    logEvent(context, YOUTUBE_CHECKLIST)
  }

  fun getHelpOpenedMainUI(context: Context) {
    // Both get-help events are enabled for Amplitude. The checklist and intro tutorial events
    // around them are not.
    logEvent(context, GET_HELP_OPENED_MAIN_UI)
  }

  fun getHelpOpenedSettings(context: Context) {
    logEvent(context, GET_HELP_OPENED_SETTINGS)
  }

  fun introTutorialStarted(context: Context) {
    logEvent(context, INTRO_TUTORIAL_STARTED)
  }

  fun introTutorialFinished(context: Context) {
    logEvent(context, INTRO_TUTORIAL_FINISHED)
  }
  //endregion

  private fun sendCaCertEnabledEventToFacebook(context: Context) {
    // Sent only once: the config flag is cleared after the achievement event is logged
    if (Config.getInstance(context).facebookLevelUpNotification) {
      // Sends Facebook's standard unlocked-achievement event name, with CA_CERT_INSTALLED as the
      // description parameter.
      val params = Bundle()
      params.putString("fb_description", CA_CERT_INSTALLED)
      getFacebookLogger(context).logEvent("fb_mobile_achievement_unlocked", params)

      // Written only after the Facebook call has returned, so the flag is reset only once a send
      // has been attempted.
      Config.getInstance(context).write(context, "facebook_level_up", false)
      Log.v("AnalyticsHelper", "Notifying Facebook of successful CA cert installation.")
    }
  }
}
