/*
 * Builds one field view per custom field from a loaded form state, keeps them in a map keyed by
 * field id, and reads values back from those views. Field views are created only while that map is
 * empty; every later loaded state only re-applies required-field error messages to the views
 * already built. The field type picks a date, dropdown or single-line view, and each is bound to
 * its field and given a starting value. getFieldValues collects each binder's field and value
 * pair, and areRequiredFieldsValid checks those pairs. States other than FormLoaded leave the view
 * untouched.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.store.FormState

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val stringResolver by lazy { BeaconComponent.from(context).stringResolver() }
    /**
     * Keyed by custom field id; whether it is empty decides if views get built, so a changed field
     * list in a later state is not rebuilt unless the map was cleared first.
     */
    private val fieldViews = mutableMapOf<Int, CustomFieldBinder>()

    fun bindState(state: FormState, dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit) {
        when (state) {
            is FormState.FormLoaded -> {
                val customFieldsEnabled = state.formOptions.customFieldsEnabled
                val allCustomFields = state.customFields
                val requiredCustomFields = state.draft.customFieldErrors
                // Falls back to the initial values only when the current map is empty; for
                // example, empty current values and initial values {5 to "abc"} prefill field 5
                // with "abc".
                val customFieldValues = if (state.customFieldValues.isEmpty()) state.initialValue.customFieldValues else state.customFieldValues

                if (customFieldsEnabled && allCustomFields.isNotEmpty()) {
                    // Guards against adding a second set of views on repeated bindState calls with
                    // the same enabled fields.
                    if (fieldViews.isEmpty()) {
                        allCustomFields.forEach {
                            val customFieldValue = customFieldValues[it.id]
                            val fieldContainer: FrameLayout =
                                when (it.type) {
                                    BeaconCustomFieldType.date ->
                                        DateCustomFieldView(context, null, 0, dataValueChanged)
                                            .apply { id = ViewCompat.generateViewId() }
                                    BeaconCustomFieldType.dropdown ->
                                        DropdownCustomFieldView(context, null, 0, dataValueChanged)
                                            .apply { id = ViewCompat.generateViewId() }
                                    else ->
                                        SingleLineCustomFieldView(context, null, 0, dataValueChanged)
                                            .apply { id = ViewCompat.generateViewId() }
                                }
                            addView(fieldContainer)
                            // The cast throws ClassCastException unless every view type built
                            // above implements CustomFieldBinder.
                            val fieldBinder = fieldContainer as CustomFieldBinder
                            fieldBinder.bindField(it)
                            val fieldId = it.id
                            // Missing or blank values are not bound, so the field keeps whatever
                            // state bindField gave it.
                            if (!customFieldValue.isNullOrBlank()) {
                                fieldBinder.bindValue(BeaconCustomFieldValue(fieldId, customFieldValue))
                            }
                            fieldViews[it.id] = fieldBinder
                        }
                    }

                    // Errors are applied on every call, but nothing here clears an earlier error
                    // once a field is no longer listed.
                    if (requiredCustomFields.isNotEmpty()) {
                        requiredCustomFields.forEach {
                            // Ids in the error list with no built view are skipped by the safe
                            // call.
                            fieldViews[it.id]?.showError(stringResolver.fieldRequiredError())
                        }
                    }

                    show()

                } else {
                    // Clearing the map as well as the views lets the next enabled state build the
                    // fields again.
                    removeAllViews()
                    fieldViews.clear()
                    hide()
                }
            }
            else -> {
            }
        }
    }

    fun getFieldValues(): Map<BeaconCustomField, BeaconCustomFieldValue> {
        val fieldValueMap = mutableMapOf<BeaconCustomField, BeaconCustomFieldValue>()

        fieldViews.values.forEach {
            val fieldAndValue = it.getFieldAndValuePair()
            // Keys are the field objects, so two binders returning equal fields leave only one
            // entry.
            fieldValueMap[fieldAndValue.first] = fieldAndValue.second
        }
        return fieldValueMap
    }

    fun areRequiredFieldsValid(): Boolean {
        val allFields = getFieldValues()
        val requiredFields = allFields.filterKeys { it.required }

        if (requiredFields.isNotEmpty()) {
            requiredFields.forEach {
                // Only an empty string fails; a whitespace-only value passes here, although
                // bindState treats blank values as absent.
                if (it.value.value.isEmpty()) {
                    return false
                }
            }
        }
        // Also true when there are no required fields or no field views at all.
        return true
    }
}
