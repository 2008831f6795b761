/*
 * Each addView call appends to the last row until that row holds core_column_count children, then
 * starts a new horizontal row. The new row's weightSum equals the count and every cell gets weight
 * 1, so all cells get an equal share. For example, with 3 columns, 7 views give rows of 3, 3 and
 * 1, and the last cell is one third wide.
 */
package com.selvolio.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.selvolio.android.R

/**
 * A vertical LinearLayout that lays the views given to [addView] out in rows of
 * R.integer.core_column_count equal-width cells.
 */
class GridableLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val columnCount = context.resources.getInteger(R.integer.core_column_count)

    init {
        orientation = VERTICAL
    }

    override fun addView(child: View) {
        val lastRow = if (childCount > 0) getChildAt(childCount - 1) as LinearLayout else null
        val row = if (lastRow == null || lastRow.childCount >= columnCount) {
            LinearLayout(context).also {
                it.orientation = HORIZONTAL
                it.weightSum = columnCount.toFloat()
                // super.addView puts the row itself into this layout, bypassing the override.
                super.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        } else {
            lastRow
        }
        row.addView(child, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
}
