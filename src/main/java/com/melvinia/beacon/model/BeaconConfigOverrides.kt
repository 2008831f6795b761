package com.melvinia.beacon.model

/** Host-app switches over the remote config; null leaves the remote value. */
data class BeaconConfigOverrides(
    val messagingEnabled: Boolean?,
    val chatEnabled: Boolean?,
    val docsEnabled: Boolean?
)

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides(null, null, null)
