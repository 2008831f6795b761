/*
 * A free-text form field whose value comes from what the user types. bindField stores the field,
 * sets the hint and picks the keyboard type from the field type. For multiline fields it also sets
 * the line count, a length limit and top-left text placement. It then registers a text-change
 * callback that rebuilds the value from the typed text, clears the error once the text is
 * non-empty and reports the field and value to the listener. bindValue puts a stored value back
 * into the text box. getFieldAndValuePair returns the latest value. bindField must be called
 * before the other methods because customField is lateinit.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class SingleLineCustomFieldView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr),
    CustomFieldBinder {

    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_text) }
    private val stringResolver: BeaconStringResolver by lazy {
        BeaconComponent.from(context).stringResolver()
    }
    private lateinit var customField: BeaconCustomField
    private var fieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    override fun bindField(field: BeaconCustomField) {
        customField = field
        inputLayout.hint = if (customField.required) {
            stringResolver.requiredFieldHint(customField.name)
        } else {
            customField.name
        }

        // Field types other than these three are handled by the else branch, which changes
        // nothing, so the text box keeps the input type set by the layout.
        when (field.type) {
            BeaconCustomFieldType.singleline -> {
                editText.inputType = InputType.TYPE_CLASS_TEXT
            }
            BeaconCustomFieldType.number -> {
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            BeaconCustomFieldType.multiline -> {
                // These flags ask for a text keyboard that allows line breaks and capitalises each
                // sentence.
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE

                // The line count and the character limit both come from integer resources, so they
                // can be changed without editing this code.
                editText.setLines(editText.resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                // The LengthFilter replaces any filters already on the text box and caps the
                // characters at the resource value.
                editText.filters =
                        arrayOf<InputFilter>(
                            InputFilter.LengthFilter(
                                editText.resources.getInteger(
                                    R.integer.hs_beacon_message_multi_line_length
                                )
                            )
                        )
                editText.gravity = Gravity.TOP or Gravity.LEFT
            }
            else -> {
            }
        }

        // The value is rebuilt from the current text on each change, so typing "42" in a number
        // field stores a value with this field's id and the text "42".
        editText.afterTextChanged {
            fieldValue = BeaconCustomFieldValue(customField.id, it.toString())
            // The error is cleared as soon as any text is present. Deleting all the text does not
            // bring the error back.
            if (editText.text.isNotEmpty()) {
                clearError()
            }
            dataValueChangedListener(customField, fieldValue)
        }
    }

    override fun showError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    private fun clearError() {
        inputLayout.error = null
    }

    // The value is stored and shown here. This method makes no direct call to
    // dataValueChangedListener.
    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        fieldValue = customFieldValue
        editText.setText(customFieldValue.value.toSpannableStringBuilder())
        if (editText.text.isNotEmpty()) {
            clearError()
        }
    }

    // Returns the value from the last bindValue call or text change, or the empty value if neither
    // has happened.
    override fun getFieldAndValuePair() = customField to fieldValue
}
