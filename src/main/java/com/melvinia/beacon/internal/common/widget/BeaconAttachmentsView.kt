package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentField
import com.melvinia.beacon.ui.R

/**
 * The list of attached files under a composer, one row each with its name and a remove button.
 */
internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val rows = linkedMapOf<String, Pair<Attachment, View>>()

    /** The files listed, in the order they were attached. */
    val attachments: List<Attachment>
        get() = rows.values.map { it.first }

    init {
        orientation = VERTICAL
    }

    /** Lists a set attachment (once per id) or drops an unset one. */
    fun bindAttachment(
        field: AttachmentField,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (field) {
            is AttachmentField.FieldSet -> {
                val attachment = field.attachment
                if (rows.containsKey(attachment.id)) return
                val row = LayoutInflater.from(context).inflate(R.layout.beacon_view_attachment_item, this, false)
                row.findViewById<TextView>(R.id.beacon_attachment_name).text = attachment.filename
                row.setOnClickListener { itemClick(attachment) }
                row.findViewById<View>(R.id.beacon_attachment_remove).setOnClickListener { deleteClick(attachment.id) }
                rows[attachment.id] = attachment to row
                addView(row)
            }
            is AttachmentField.FieldUnset -> rows.remove(field.id)?.let { removeView(it.second) }
        }
    }

    fun attachmentCount(): Int = rows.size
}
