/*
 * Describes the custom fields a contact form can carry: each field's type, whether it must be
 * filled and, for dropdowns, the labelled options to choose from.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

data class BeaconCustomField(
    val id: Int,
    val name: String,
    val type: BeaconCustomFieldType,
    val required: Boolean,
    /** Only dropdown fields carry options. */
    val options: List<BeaconCustomFieldOption>?
)

enum class BeaconCustomFieldType { singleline, multiline, dropdown, date, number }

data class BeaconCustomFieldOption(val id: Int, val label: String)

fun emptyCustomFieldValue() = BeaconCustomFieldValue(0, "")
