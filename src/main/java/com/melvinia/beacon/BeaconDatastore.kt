/*
 * Declares the state the SDK keeps between runs: identity, feature switches, config, forms and
 * drafts. Beacon.init creates the implementation and sets beaconId, and the API clients read
 * identity fields from it every time they build a request.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

/** Where the Beacon keeps its user, config and drafts between runs. */
interface BeaconDatastore {
    /**
     * Set by Beacon.init; BaseApiClient.url puts it as the first path segment of every API call.
     */
    var beaconId: String
    var email: String
    var name: String
    var isVisitor: Boolean
    var logsEnabled: Boolean
    val docsEnabled: Boolean
    val messagingEnabled: Boolean
    val chatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideDocsEnabled: Boolean
    /**
     * Sent, together with installId and email, as request headers each time a request is built, so
     * a change takes effect on the next call.
     */
    var signature: String
    var installId: String
    val authType: BeaconAuthType
    var shouldIdentifyCustomer: Boolean
    var userAttributes: Map<String, String>
    var preFilledForm: PreFilledForm
    var beaconConfigOverrides: BeaconConfigOverrides
    val contactFormOptions: BeaconContactForm
    val displayOptions: Display
    var appId: String
    var pushToken: String
    var pushTokenRegistered: Boolean
    var suggestionArticles: List<SuggestedArticle>
    var beaconSelectedScreen: BeaconScreenSelector
    var contactFormDraft: PreFilledForm
    var config: BeaconConfig
    val configWithOverrides: BeaconConfig
    val beaconUser: BeaconUser

    fun setInitialValues()
    /**
     * Beacon.isLoggedIn delegates here.
     */
    fun isLoggedIn(): Boolean
    fun clear()
    fun logout()
    fun clearContactFormDraft()
    fun clearPrefilledForm()
}
