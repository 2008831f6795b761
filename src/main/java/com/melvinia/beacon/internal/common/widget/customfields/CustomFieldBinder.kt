/*
 * Lets a form handle every custom field view the same way: give it its field and a value, show a
 * validation error, and read back the field with its current value.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

/**
 * What BeaconFormCustomFieldsView needs from each custom field view.
 */
internal interface CustomFieldBinder {
    fun bindField(field: BeaconCustomField)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    fun showError(errorMessage: String)
    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue>
}
