/*
 * Date custom field that opens a DatePickerDialog on each click, starting at today's date. The
 * chosen year, month and day are zero-padded to two digits, put into a string resource format, and
 * bound as the field's value. A neutral button labelled with the clear label binds an empty value
 * instead.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.threeten.bp.LocalDateTime
import java.text.DecimalFormat

internal class DateCustomFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BaseCustomFieldView(context, attrs, defStyleAttr, dataValueChangedListener) {

    /**
     * Replaced by a new dialog on every click.
     */
    private lateinit var datePickerDialog: DatePickerDialog
    private val stringResolver by lazy { BeaconComponent.from(context).stringResolver() }

    override fun onFieldClicked() {
        val currentDate = LocalDateTime.now()
        // DatePickerDialog months run 0 to 11 while monthValue runs 1 to 12, hence the minus one
        // below and the plus one in the listener; month 0 becomes "01", day 7 becomes "07", and a
        // year keeps all its digits.
        datePickerDialog = DatePickerDialog(
            context,
            R.style.hs_beacon_Theme_DatePickerDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val dformat = DecimalFormat("00")
                // Arguments go in year, month, day order; the resource string decides how they are
                // laid out.
                val selectedDate = String.format(
                    resources.getString(R.string.hs_beacon_custom_field_date),
                    dformat.format(year),
                    dformat.format((monthOfYear + 1)),
                    dformat.format(dayOfMonth)
                )

                bindValue(BeaconCustomFieldValue(customField.id, selectedDate))
            },
            currentDate.year,
            currentDate.monthValue - 1,
            currentDate.dayOfMonth
        )

        datePickerDialog.apply {
            setButton(DatePickerDialog.BUTTON_NEUTRAL, stringResolver.clearLabel, DialogInterface.OnClickListener { dialog, which ->
                bindValue(emptyCustomFieldValue())
            })
            show()
        }
    }
}
