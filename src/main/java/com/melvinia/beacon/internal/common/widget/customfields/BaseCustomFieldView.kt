/*
 * An abstract Android form field whose text box is filled by subclasses; it does not take typed
 * input itself. bindField stores the field, sets the hint and sends every tap to the subclass's
 * onFieldClicked. The subclass then supplies a value through bindValue. bindValue shows the value
 * as text, clears any error and reports the field and value to the listener given at construction.
 * bindField must run before bindValue or getFieldAndValuePair, since both read the lateinit
 * customField.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal abstract class BaseCustomFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr),
    CustomFieldBinder {

    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }
    private val stringResolver: BeaconStringResolver by lazy {
        BeaconComponent.from(context).stringResolver()
    }

    /**
     * Starts as an empty value until bindValue stores one, so getFieldAndValuePair can run before
     * any value is chosen.
     */
    private var fieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()
    internal lateinit var customField: BeaconCustomField

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // bindField later replaces this default hint with one built from the field's name.
        inputLayout.hint = stringResolver.defaultFieldHint()
    }

    override fun bindField(beaconCustomField: BeaconCustomField) {
        customField = beaconCustomField

        // Taps on the outer view, the layout and the text box all go to the same handler, so a tap
        // anywhere on the field opens the subclass's input.
        setOnClickListener { onFieldClicked() }
        inputLayout.setOnClickListener { onFieldClicked() }
        editText.setOnClickListener { onFieldClicked() }

        // For a field named "Order", a required field gets the resolver's required-field hint for
        // "Order", and an optional one shows just "Order".
        inputLayout.hint = if (customField.required) {
            stringResolver.requiredFieldHint(customField.name)
        } else {
            customField.name
        }
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        fieldValue = customFieldValue

        val formattedFieldValue = formatValue(customFieldValue)
        editText.setText(SpannableStringBuilder(formattedFieldValue))
        // An error is cleared only when the shown text is non-empty, so binding an empty value
        // leaves any error showing.
        if (formattedFieldValue.isNotEmpty()) inputLayout.error = null

        // The listener receives the raw value, not the formatted text.
        dataValueChangedListener(customField, customFieldValue)
    }

    // Text shown in the field for a value; subclasses may override it.
    open fun formatValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        return beaconCustomFieldValue.value
    }

    abstract fun onFieldClicked()

    override fun showError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * Returns the last value stored by bindValue, or the empty value if bindValue has not run.
     */
    override fun getFieldAndValuePair() = customField to fieldValue
}
