package com.melvinia.beacon.model

/**
 * Values the host app puts into the contact form before it opens; the form's saved draft uses the
 * same shape. [attachments] are URIs of files to attach.
 */
data class PreFilledForm(
    val name: String,
    val subject: String,
    val message: String,
    val attachments: List<String>,
    val attachmentUris: List<String>,
    /** Custom field values by field id. */
    val customFieldValues: Map<Int, String> = emptyMap()
)

fun emptyPreFilledForm() = PreFilledForm("", "", "", emptyList(), emptyList(), emptyMap())
