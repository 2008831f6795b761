package com.melvinia.beacon.internal.api

/** Request and answer bodies of the Beacon API. */
data class CreateConversationRequest(
    val name: String,
    val email: String,
    val subject: String,
    val message: String,
    /** Custom field values by field id. */
    val customFields: Map<String, String>,
    /** Ids of uploaded attachments. */
    val attachments: List<String>
)

data class ReplyRequest(val body: String, val name: String, val attachments: List<String>)

data class CreatedResponse(val id: String)

data class PushTokenRequest(val token: String)

data class EventRequest(val type: String, val value: String)

data class ChatAvailability(val available: Boolean)
