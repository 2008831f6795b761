package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.domain.message.MessageModeType

/** Contact-form options: who answers, whether custom fields show, how the message is sent. */
data class BeaconFormOptions(
    val agents: List<BeaconAgent>,
    val customFieldsEnabled: Boolean,
    val mode: MessageModeType
)

fun emptyFormOptions() = BeaconFormOptions(emptyList(), false, MessageModeType.standard)

data class BeaconAgent(val id: String, val name: String, val initials: String, val photo: String?)
