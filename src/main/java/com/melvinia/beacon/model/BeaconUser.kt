/*
 * Describes a Beacon user: identity fields plus string attributes keyed by name.
 */
package com.melvinia.beacon.model

data class BeaconUser(
    val name: String,
    val email: String,
    val signature: String,
    val attributes: Map<String, String>
)
