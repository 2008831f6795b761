/*
 * Holds a messaging setup: the expected response-time text plus auth type, chat flag and contact
 * form, each of which has a default.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconMessaging(
    val expectedResponseTime: String,
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chatEnabled: Boolean = false,
    val contactForm: BeaconContactForm = invalidBeaconContactForm()
)
