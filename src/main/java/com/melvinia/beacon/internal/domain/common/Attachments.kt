package com.melvinia.beacon.internal.domain.common

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.extensions.beaconFolder
import com.melvinia.beacon.internal.store.Attachment
import java.io.File
import java.io.IOException

/** An attachment could not be uploaded; [error] says why. */
class AttachmentException(val error: Throwable) : Exception(error)

/** Uploads attached files to the Beacon API. */
class AttachmentUploader(private val apiClient: BeaconApiClient) {

    /** Returns the uploaded files' ids, in order. */
    fun upload(attachments: List<Attachment>): List<String> = attachments.map {
        try {
            val file = File(Uri.parse(it.uri).path ?: throw IOException("Not a file: ${it.uri}"))
            apiClient.uploadAttachment(it.filename, it.mimeType, file.readBytes()).id
        } catch (e: IOException) {
            throw AttachmentException(e)
        }
    }
}

/** Turns the URIs a form was given into attachments, copying content the app can't read by path into the Beacon folder. */
class ResolveUrisToAttachmentUseCase(private val context: Context) {

    fun resolve(uris: List<String>): List<Attachment> = uris.mapNotNull { value ->
        val uri = Uri.parse(value)
        if (uri.scheme == null || uri.scheme == "file") {
            File(uri.path ?: value).takeIf { it.exists() }?.let { Attachment.create(it) }
        } else {
            copy(uri)?.let { Attachment.create(it) }
        }
    }

    private fun copy(uri: Uri): File? {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: return null
        val target = File(context.filesDir.beaconFolder().apply { mkdirs() }, name)
        val input = resolver.openInputStream(uri) ?: return null
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target
    }
}

/** Fetches files linked from a conversation into the Beacon folder. */
class AttachmentsService(private val context: Context, private val apiClient: BeaconApiClient) {

    fun download(url: String, filename: String): File {
        val target = File(context.filesDir.beaconFolder().apply { mkdirs() }, filename)
        target.writeBytes(apiClient.download(url))
        return target
    }
}

/** A conversation's attachments: each is fetched once, then opened from the local copy. */
class ConversationAttachments(private val attachmentsService: AttachmentsService) {

    private val downloaded = mutableMapOf<String, File>()

    fun open(url: String, filename: String): File =
        downloaded[url]?.takeIf { it.exists() } ?: attachmentsService.download(url, filename).also { downloaded[url] = it }
}
