/*
 * Stores Beacon settings, user identity and the cached server config in one private
 * SharedPreferences file, implementing BeaconDatastore. Simple values map one key each to a string
 * or boolean. Structured values are kept as Moshi JSON strings and parsed again on every read;
 * when the key is absent, the read falls back to an empty or default value. Derived flags such as
 * docsEnabled read configWithOverrides, which merges the stored config with the stored overrides
 * and the feature flags each time it is accessed. The install id is generated at construction and
 * again after clear or logout.
 */
package com.melvinia.beacon.internal.core.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.FeatureFlags
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID

class BeaconPreferences(
    context: Context,
    private val featureFlags: FeatureFlags
) : BeaconDatastore {

    private val beaconIdKey = "com.melvinia.beacon.BEACON_ID"
    private val logsEnabledKey = "com.melvinia.beacon.LOGS_ENABLED"
    private val emailKey = "com.melvinia.beacon.EMAIL"
    private val nameKey = "com.melvinia.beacon.NAME"
    private val isVisitorKey = "com.melvinia.beacon.IS_VISITOR"
    private val prefsFileName = "com.melvinia.beacon.prefs"
    private val signatureKey = "com.melvinia.beacon.SIGNATURE"
    private val installIdKey = "com.melvinia.beacon.INSTALL_ID"
    private val userAttributesKey = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val shouldIdentifyCustomerKey = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val appIdKey = "com.melvinia.beacon.APP_ID"
    private val pushTokenKey = "com.melvinia.beacon.PUSH_TOKEN"
    private val pushTokenRegisteredKey = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
    private val preFilledFormKey = "com.melvinia.beacon.PREFILL_FORM"
    private val configOverridesKey = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val configKey = "com.melvinia.beacon.CONFIG"
    private val beaconScreenSelectorKey = "com.melvinia.beacon.BEACON_SCREEN_SELECTOR"
    private val articleSuggestionOverridesKey = "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val savedContactFormDraftKey = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    /**
     * SuggestedArticleAdapter is registered here so that SuggestedArticle values are read and
     * written through its flat SuggestedArticleJson form.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(SuggestedArticleAdapter())
        .build()

    /**
     * This block must come after the property initializers above, because Kotlin runs them in
     * declaration order. If it ran earlier, sharedPreferences would not yet be set when
     * setInitialValues reads installId.
     */
    init {
        setInitialValues()
    }

    /**
     * A missing string key reads as an empty string. Callers such as isLoggedIn and
     * setInitialValues treat empty as unset.
     */
    override var beaconId: String
        get() = sharedPreferences.getString(beaconIdKey, "")
        set(value) {
            sharedPreferences.edit().putString(beaconIdKey, value).apply()
        }

    override var email: String
        get() = sharedPreferences.getString(emailKey, "")
        set(value) = sharedPreferences.edit().putString(emailKey, value).apply()

    override var name: String
        get() = sharedPreferences.getString(nameKey, "")
        set(value) = sharedPreferences.edit().putString(nameKey, value).apply()

    /**
     * Defaults to true, so a fresh or cleared store counts as a visitor until something writes
     * false.
     */
    override var isVisitor: Boolean
        get() = sharedPreferences.getBoolean(isVisitorKey, true)
        set(value) = sharedPreferences.edit().putBoolean(isVisitorKey, value).apply()

    override var logsEnabled: Boolean
        get() = sharedPreferences.getBoolean(logsEnabledKey, false)
        set(value) = sharedPreferences.edit().putBoolean(logsEnabledKey, value).apply()

    /**
     * Each derived read like this rebuilds configWithOverrides, which parses both the config JSON
     * and the overrides JSON from storage. Reading several of these fields in a row therefore
     * parses them several times.
     */
    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    // Overrides default to enabled when not set
    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(value) {
            // Read-modify-write of the whole overrides object. copy keeps every other field, and
            // the beaconConfigOverrides setter reserializes the result. For example, stored
            // {docsEnabled=false} followed by overrideChatEnabled = false stores
            // {docsEnabled=false, chatEnabled=false}.
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    override var signature: String
        get() = sharedPreferences.getString(signatureKey, "")
        set(value) = sharedPreferences.edit().putString(signatureKey, value).apply()

    override var installId: String
        get() = sharedPreferences.getString(installIdKey, "")
        set(value) = sharedPreferences.edit().putString(installIdKey, value).apply()

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override var shouldIdentifyCustomer: Boolean
        get() = sharedPreferences.getBoolean(shouldIdentifyCustomerKey, false)
        set(value) = sharedPreferences.edit().putBoolean(shouldIdentifyCustomerKey, value).apply()

    override var userAttributes: Map<String, String>
        get() {
            val json = sharedPreferences.getString(userAttributesKey, "")

            // An absent key gives an empty mutable map. Otherwise the JSON is parsed with a
            // parameterized Map<String, String> type, because Map::class.java alone does not carry
            // the key and value types to Moshi.
            return if (json.isEmpty()) {
                mutableMapOf()
            } else {
                val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)

                moshi.adapter<Map<String, String>>(type).fromJson(json)!!
            }
        }
        set(value) {
            val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
            val json = moshi.adapter<Map<String, String>>(type)
                .toJson(value)

            sharedPreferences.edit().putString(userAttributesKey, json).apply()
        }

    override var preFilledForm: PreFilledForm
        get() {
            val json = sharedPreferences.getString(preFilledFormKey, "")

            // Kept under its own key, separate from contactFormDraft, so clearing one of the two
            // forms leaves the other untouched.
            return if (json.isEmpty()) {
                emptyPreFilledForm()
            } else {
                moshi.adapter(PreFilledForm::class.java)
                    .fromJson(json)!!
            }
        }
        set(value) {
            val json = moshi.adapter(PreFilledForm::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(preFilledFormKey, json).apply()
        }

    override var beaconConfigOverrides: BeaconConfigOverrides
        get() {
            val json = sharedPreferences.getString(configOverridesKey, "")

            // With nothing stored, the overrides are empty, so each override getter above returns
            // its default of true.
            return if (json.isEmpty()) {
                emptyBeaconConfigOverrides()
            } else {
                moshi.adapter(BeaconConfigOverrides::class.java)
                    .fromJson(json)!!
            }
        }
        set(value) {
            val json = moshi.adapter(BeaconConfigOverrides::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(configOverridesKey, json).apply()
        }

    override val contactFormOptions: BeaconContactForm
        get() = configWithOverrides.messaging.contactForm

    override val displayOptions: Display
        get() = configWithOverrides.display

    override var appId: String
        get() = sharedPreferences.getString(appIdKey, "")
        set(value) = sharedPreferences.edit().putString(appIdKey, value).apply()

    override var pushToken: String
        get() = sharedPreferences.getString(pushTokenKey, "")
        set(value) = sharedPreferences.edit().putString(pushTokenKey, value).apply()

    override var pushTokenRegistered: Boolean
        get() = sharedPreferences.getBoolean(pushTokenRegisteredKey, false)
        set(value) = sharedPreferences.edit().putBoolean(pushTokenRegisteredKey, value).apply()

    override var suggestionArticles: List<SuggestedArticle>
        get() {
            val json = sharedPreferences.getString(articleSuggestionOverridesKey, "")

            // An absent key gives an empty list.
            return if (json.isNullOrEmpty()) {
                listOf()
            } else {
                // The parameterized element type makes each list entry go through
                // SuggestedArticleAdapter when it is parsed.
                val type = Types.newParameterizedType(List::class.java, SuggestedArticle::class.java)
                moshi.adapter<List<SuggestedArticle>>(type)
                    .fromJson(json)!!
            }
        }
        set(value) {
            val json = moshi.adapter(List::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(articleSuggestionOverridesKey, json).apply()
        }

    override var beaconSelectedScreen: BeaconScreenSelector
        get() {
            val json = sharedPreferences.getString(beaconScreenSelectorKey, "")

            return if (json.isEmpty()) {
                BeaconScreenSelector.default()
            } else {
                moshi.adapter(BeaconScreenSelector::class.java)
                    .fromJson(json)!!
            }
        }
        set(value) {
            val json = moshi.adapter(BeaconScreenSelector::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(beaconScreenSelectorKey, json).apply()
        }

    override var contactFormDraft: PreFilledForm
        get() {
            val json = sharedPreferences.getString(savedContactFormDraftKey, "")

            return if (json.isEmpty()) {
                emptyPreFilledForm()
            } else {
                moshi.adapter(PreFilledForm::class.java)
                    .fromJson(json)!!
            }
        }
        set(value) {
            val json = moshi.adapter(PreFilledForm::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(savedContactFormDraftKey, json).apply()
        }

    override fun setInitialValues() {
        // Fills installId only when it is empty, so an existing id survives restarts. After clear
        // or logout empties it, a fresh random UUID is stored.
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    override fun isLoggedIn(): Boolean {
        // Being logged in means only that a non-empty email is stored. After logout clears the
        // email, this returns false.
        return !email.isEmpty()
    }

    override var config: BeaconConfig
        get() {
            val json = sharedPreferences.getString(configKey, "")

            // With no stored config, this returns invalidBeacon() instead of failing. Callers get
            // a config object whether or not one was ever saved.
            return if (json.isEmpty()) {
                invalidBeacon()
            } else {
                moshi.adapter(BeaconConfig::class.java)
                    .fromJson(json)!!
            }
        }
        /**
         * The setter uses commit, which writes synchronously, so the config is persisted before
         * the setter returns. This differs from the apply used by the other setters, and the lint
         * suppression covers that choice.
         */
        @SuppressLint("ApplySharedPref")
        set(value) {
            val json = moshi.adapter(BeaconConfig::class.java)
                .toJson(value)
            sharedPreferences.edit().putString(configKey, json).commit()
        }

    override val configWithOverrides: BeaconConfig
        get() = config.withOverrides(featureFlags, beaconConfigOverrides)

    override val beaconUser: BeaconUser
        get() = BeaconUser(name, email, signature, userAttributes)

    @SuppressLint("ApplySharedPref")
    override fun clear() {
        // Removes every key, including the config, the overrides and the install id. The write is
        // committed synchronously, so setInitialValues then sees an empty installId and stores a
        // new one.
        sharedPreferences.edit()
            .clear()
            .commit()

        setInitialValues()
    }

    override fun logout() {
        // Resets the identity, push and form fields. It keeps beaconId, appId, config, overrides,
        // the screen selector, suggested articles, logsEnabled and shouldIdentifyCustomer.
        email = ""
        signature = ""
        name = ""
        userAttributes = hashMapOf()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        // Emptying installId first makes setInitialValues generate a new UUID, so each logout
        // starts a new install identity.
        installId = ""
        setInitialValues()
    }

    override fun clearContactFormDraft() {
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }
}
