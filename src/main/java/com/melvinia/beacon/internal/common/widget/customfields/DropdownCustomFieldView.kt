/*
 * Dropdown custom field that shows a no-selection row followed by the field's options in a
 * ListPopupWindow anchored to this view. bindField turns the options into title/value maps for a
 * SimpleAdapter that displays only the title. Picking a row binds an empty value for the
 * no-selection row, or the option id otherwise, then dismisses the popup. formatValue maps a
 * stored id back to its option label.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.SimpleAdapter
import androidx.appcompat.widget.ListPopupWindow
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class DropdownCustomFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BaseCustomFieldView(context, attrs, defStyleAttr, dataValueChangedListener) {

    /**
     * Index 0 is the no-selection row and index i + 1 is options[i], so popup positions index it
     * directly; calling bindField again appends another full set of rows.
     */
    private var optionMaps = mutableListOf<HashMap<String, Any>>()
    private val titleKey: String = "title"
    private val valueKey: String = "value"
    private var options: List<BeaconCustomFieldOption> = listOf()
    private val stringResolver by lazy { BeaconComponent.from(context).stringResolver() }
    /**
     * Read at construction, which forces the lazy stringResolver right away.
     */
    private val noSelectionLabel = stringResolver.noSelectionLabel

    override fun bindField(beaconCustomField: BeaconCustomField) {
        super.bindField(beaconCustomField)
        // Throws NullPointerException if the field has no option list.
        beaconCustomField.options!!.let {
            options = it
            optionMaps.add(hashMapOf(titleKey to noSelectionLabel, valueKey to ""))

            it.forEach { option ->
                optionMaps.add(hashMapOf(titleKey to option.label as Any, valueKey to option.id))
            }
        }
    }

    /**
     * Matches on the id's string form, for example option id 12 labelled "Red" and stored value
     * "12" give "Red"; no match gives "".
     */
    override fun formatValue(beaconCustomFieldValue: BeaconCustomFieldValue): String =
        options.firstOrNull { it.id.toString() == beaconCustomFieldValue.value }?.label ?: ""


    override fun onFieldClicked() {
        // Popup and adapter are rebuilt on each click from the current optionMaps.
        val dropdownView = ListPopupWindow(context)
        val adapter = SimpleAdapter(
            context,
            optionMaps,
            R.layout.hs_beacon_view_custom_field_dropdown_item,
            arrayOf(titleKey),
            intArrayOf(R.id.custom_field_dropdown_item_text)
        )

        dropdownView.apply {
            anchorView = this@DropdownCustomFieldView
            setAdapter(adapter)
            width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)
            setOnItemClickListener { adapterView, view, position, id ->
                val title = optionMaps[position][titleKey].toString()
                val value = optionMaps[position][valueKey].toString()
                // The no-selection row is recognised by its title rather than by its position.
                if (title == noSelectionLabel) {
                    bindValue(emptyCustomFieldValue())
                } else {
                    // The value is option.id as a string, the same form formatValue compares
                    // against.
                    bindValue(BeaconCustomFieldValue(customField.id, value))
                }
                dropdownView.dismiss()
            }
            show()
        }
    }
}
