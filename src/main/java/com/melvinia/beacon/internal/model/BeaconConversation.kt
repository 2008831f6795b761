package com.melvinia.beacon.internal.model

data class BeaconConversationPreview(
    val id: String,
    val subject: String?,
    val firstThread: BeaconThreadPreview?,
    val lastThread: BeaconThreadPreview?,
    val threadCount: Int,
    val agents: List<BeaconAgent>
)

/** [createdAt] is an ISO-8601 instant. */
data class BeaconThreadPreview(val preview: String?, val createdBy: BeaconParticipant?, val createdAt: String)

/** [isSelf] is true for the Beacon's own user. */
data class BeaconParticipant(val name: String, val isSelf: Boolean)

data class BeaconConversation(val id: String, val subject: String, val threads: List<BeaconThread>)

data class BeaconThread(
    val id: String,
    val body: String,
    val createdBy: BeaconParticipant?,
    val createdAt: String,
    val attachments: List<BeaconThreadAttachment>
)

data class BeaconThreadAttachment(val id: String, val filename: String, val url: String)

/** One page of a list; [paging] tells whether more follow. */
data class PaginatedResult<T>(val items: List<T>, val paging: Paging)

data class Paging(val page: Int, val pages: Int) {
    fun hasMore(): Boolean = page < pages
}
