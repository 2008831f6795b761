/*
 * Maps each Beacon API endpoint to one method, which builds a path relative to the Beacon id;
 * BaseApiClient then sends it and decodes the answer into the declared type. Ids and query values
 * are URL-encoded before they go into a path, while page numbers are inserted as they are. Methods
 * with generic answers pass a parameterized type so Moshi knows the element type.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconArticle
import com.melvinia.beacon.internal.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconFormOptions
import com.melvinia.beacon.internal.model.PaginatedResult
import com.melvinia.beacon.model.BeaconUser
import com.squareup.moshi.Types
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.RequestBody

/** The Beacon API: config, contact form, conversations, attachments, articles. */
class BeaconApiClient(baseUrl: String, datastore: BeaconDatastore) : BaseApiClient(baseUrl, datastore) {

    fun config(): BeaconConfig = get("config", BeaconConfig::class.java)

    fun identify(user: BeaconUser): CreatedResponse =
        post("identify", user, BeaconUser::class.java, CreatedResponse::class.java)

    fun formOptions(): BeaconFormOptions = get("form/options", BeaconFormOptions::class.java)

    fun customFields(): List<BeaconCustomField> = get("form/custom-fields", listType(BeaconCustomField::class.java))

    fun createConversation(request: CreateConversationRequest): CreatedResponse =
        post("conversations", request, CreateConversationRequest::class.java, CreatedResponse::class.java)

    /**
     * PaginatedResult is generic, so its element type is given explicitly; a plain class would
     * leave Moshi without the item type.
     */
    fun conversations(page: Int): PaginatedResult<BeaconConversationPreview> = get(
        "conversations?page=$page",
        Types.newParameterizedType(PaginatedResult::class.java, BeaconConversationPreview::class.java)
    )

    fun conversation(id: String): BeaconConversation = get("conversations/${encode(id)}", BeaconConversation::class.java)

    fun reply(conversationId: String, request: ReplyRequest): CreatedResponse =
        post("conversations/${encode(conversationId)}/threads", request, ReplyRequest::class.java, CreatedResponse::class.java)

    /** Uploads one file; the answer's id is what a message or reply names it by. */
    fun uploadAttachment(filename: String, mimeType: String, content: ByteArray): CreatedResponse {
        // The file goes as raw bytes under the caller's mime type, not as JSON.
        val body = RequestBody.create(MediaType.parse(mimeType), content)
        val request = request(url("attachments?filename=${encode(filename)}")).post(body).build()
        // Parsed here directly because post only sends JSON payloads; a null decode fails with a
        // NullPointerException.
        return moshi.adapter(CreatedResponse::class.java).fromJson(String(execute(request)))!!
    }

    /** The bytes behind an attachment link of a thread. */
    fun download(url: String): ByteArray = execute(request(url).get().build())

    fun registerPushToken(token: String): CreatedResponse =
        post("push-subscriptions", PushTokenRequest(token), PushTokenRequest::class.java, CreatedResponse::class.java)

    fun sendEvent(event: EventRequest): CreatedResponse =
        post("events", event, EventRequest::class.java, CreatedResponse::class.java)

    fun suggestions(): List<BeaconArticleSuggestion> = get("articles/suggestions", listType(BeaconArticleSuggestion::class.java))

    /**
     * URLEncoder uses form encoding, so the term "help me" on page 2 becomes
     * "articles/search?query=help+me&page=2".
     */
    fun search(term: String, page: Int): PaginatedResult<BeaconArticleSuggestion> = get(
        "articles/search?query=${encode(term)}&page=$page",
        Types.newParameterizedType(PaginatedResult::class.java, BeaconArticleSuggestion::class.java)
    )

    fun article(id: String): BeaconArticle = get("articles/${encode(id)}", BeaconArticle::class.java)

    /**
     * Encodes as UTF-8 form data: spaces become '+', and '/' becomes %2F, so an id cannot add path
     * segments.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
