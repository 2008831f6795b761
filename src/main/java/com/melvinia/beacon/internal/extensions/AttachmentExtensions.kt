package com.melvinia.beacon.internal.extensions

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import com.melvinia.beacon.internal.common.BeaconStringResolver
import java.io.File

/** Files of this size or more are not attached. */
internal const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024

/**
 * Copies the picked file into the Beacon folder under filesDir and hands the copy to onSuccess;
 * a missing, unreadable or too large file gives onFailed a message to show.
 */
internal fun Activity.handleAttachment(
    uri: Uri?,
    onSuccess: (File) -> Unit,
    onFailed: (String) -> Unit,
    stringResolver: BeaconStringResolver
) {
    if (uri == null) {
        onFailed(stringResolver.attachmentFailedText())
        return
    }
    try {
        val folder = filesDir.beaconFolder().apply { mkdirs() }
        val target = File(folder, displayName(uri))
        val input = contentResolver.openInputStream(uri)
        if (input == null) {
            onFailed(stringResolver.attachmentFailedText())
            return
        }
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        if (target.length() >= MAX_ATTACHMENT_BYTES) {
            target.delete()
            onFailed(stringResolver.attachmentTooLarge())
        } else {
            onSuccess(target)
        }
    } catch (e: Exception) {
        onFailed(stringResolver.attachmentFailedText())
    }
}

private fun Activity.displayName(uri: Uri): String {
    val fromProvider = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
    val name = fromProvider ?: uri.lastPathSegment ?: "attachment"
    return File(name).name
}
