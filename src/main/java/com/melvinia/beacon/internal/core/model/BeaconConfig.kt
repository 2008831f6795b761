package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.core.util.FeatureFlags
import com.melvinia.beacon.model.BeaconConfigOverrides

/** The Beacon's remote configuration. */
data class BeaconConfig(
    val docsEnabled: Boolean,
    val messagingEnabled: Boolean,
    val messaging: BeaconMessaging,
    val display: Display
) {
    /** A switch stays on only when the remote config, the build's feature flags and the host's overrides all allow it. */
    fun withOverrides(featureFlags: FeatureFlags, overrides: BeaconConfigOverrides): BeaconConfig = copy(
        docsEnabled = docsEnabled && (overrides.docsEnabled ?: true),
        messagingEnabled = messagingEnabled && (overrides.messagingEnabled ?: true),
        messaging = messaging.copy(
            chatEnabled = messaging.chatEnabled && featureFlags.isChatEnabled() && (overrides.chatEnabled ?: true)
        )
    )
}

/** The config before any has been fetched: everything off. */
fun invalidBeacon() = BeaconConfig(false, false, BeaconMessaging(""), Display("", ""))

data class Display(val title: String, val color: String)

enum class BeaconAuthType { basic, secure }

data class BeaconContactForm(
    val showName: Boolean,
    val showSubject: Boolean,
    val allowAttachments: Boolean
)

fun invalidBeaconContactForm() = BeaconContactForm(false, false, false)

data class BeaconCustomFieldValue(val id: Int, val value: String)
