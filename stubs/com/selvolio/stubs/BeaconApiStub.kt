/*
 * Serves every Beacon route from one context under PREFIX. The first path segment after the prefix
 * is dropped, and the rest is matched by method and path in one when block. A null answer becomes
 * a 404 JSON error, while a failed require becomes a 400 carrying its message. Conversations,
 * threads, uploads and ids live in shared synchronized collections and one counter. A conversation
 * started by openByAgent or by a POST therefore shows in later lists only for the matching
 * customer.
 */
package com.selvolio.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.Instant
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * In-memory stand-in for the support SDK's Beacon API, which can't be had here. Served under
 * `/beacon/v1/<beacon id>/`: config, contact-form options, custom fields, conversations (create,
 * list a page, one, reply), attachment upload and download, chat availability, article
 * suggestions, search and one article, push subscriptions, identify and events. It holds a seeded
 * config, form, custom fields and help articles; everything else comes from what it is sent, and
 * every request body is kept in [received] for tests to read back.
 */
object BeaconApiStub {
    const val PREFIX = "/beacon/v1/"
    const val PAGE_SIZE = 5

    data class Received(val method: String, val path: String, val body: Map<String, Any?>)
    data class Thread(val id: String, val body: String, val name: String, val isSelf: Boolean, val createdAt: String, val attachments: List<String>)
    class Conversation(val id: String, val owner: String, val subject: String, val customFields: Map<String, Any?>) {
        val threads: MutableList<Thread> = Collections.synchronizedList(mutableListOf())
    }

    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())
    val conversations: MutableList<Conversation> = Collections.synchronizedList(mutableListOf())
    val attachments: MutableMap<String, Pair<String, ByteArray>> = Collections.synchronizedMap(linkedMapOf())
    val articleViews: MutableMap<String, Int> = Collections.synchronizedMap(mutableMapOf())
    @Volatile var chatAvailable = true

    private val ids = AtomicInteger()
    private val moshi = Moshi.Builder().build()
    private val jsonAdapter = moshi.adapter(Any::class.java)

    private val agents = listOf(mapOf("id" to "a1", "name" to "Ana Lopez", "initials" to "AL", "photo" to null))
    private val config = mapOf(
        "docsEnabled" to true, "messagingEnabled" to true,
        "messaging" to mapOf(
            "expectedResponseTime" to "within a day", "authType" to "basic", "chatEnabled" to true,
            "contactForm" to mapOf("showName" to true, "showSubject" to true, "allowAttachments" to true)
        ),
        "display" to mapOf("title" to "Help", "color" to "#1F6FEB")
    )
    private val formOptions = mapOf("agents" to agents, "customFieldsEnabled" to true, "mode" to "standard")
    private val customFields = listOf(
        field(1, "Order date", "date", false), field(2, "Plan", "dropdown", true,
            listOf(mapOf("id" to 21, "label" to "Free"), mapOf("id" to 22, "label" to "Premium"))),
        field(3, "Device", "singleline", false), field(4, "Steps taken", "multiline", false),
        field(5, "App version code", "number", false)
    )
    private val articles = listOf(
        article("art-1", "Turning the VPN on and off", "Use the switch on the main screen to turn the VPN on or off.", listOf("art-2")),
        article("art-2", "Pausing ad blocking", "Pause blocking for a while from the settings or the launcher shortcut.", listOf("art-1")),
        article("art-3", "Installing the certificate", "The certificate lets the app block ads on secure pages.", emptyList()),
        article("art-4", "Blocking ads in video apps", "Open video apps from the web-app card to have their ads blocked.", listOf("art-3"))
    )

    /** Starts a conversation from the agents' side, with no thread yet, for [owner] (an email). */
    fun openByAgent(owner: String, subject: String): String =
        Conversation("c${ids.incrementAndGet()}", owner, subject, emptyMap()).also { conversations.add(it) }.id

    /** Adds an agent's answer to a conversation. */
    fun agentReply(conversationId: String, body: String) {
        find(conversationId)?.threads?.add(Thread("t${ids.incrementAndGet()}", body, agents[0]["name"] as String, false, now(), emptyList()))
    }

    fun register(server: HttpServer) {
        server.createContext(PREFIX) { exchange ->
            try {
                val segments = exchange.requestURI.rawPath.removePrefix(PREFIX).split("/").filter { it.isNotEmpty() }.drop(1)
                val query = params(exchange.requestURI.rawQuery)
                val method = exchange.requestMethod
                val path = segments.joinToString("/")
                val raw = exchange.requestBody.readBytes()
                val body = if (method == "POST" && path != "attachments") parse(raw) else emptyMap()
                if (method == "POST") received.add(Received(method, path, body))
                val answer: Any? = when {
                    method == "GET" && path == "config" -> config
                    method == "GET" && path == "form/options" -> formOptions
                    method == "GET" && path == "form/custom-fields" -> customFields
                    method == "GET" && path == "chat/availability" -> mapOf("available" to chatAvailable)
                    method == "GET" && path == "articles/suggestions" ->
                        articles.sortedByDescending { articleViews[it["id"]] ?: 0 }.take(3).map(::suggestion)
                    method == "GET" && path == "articles/search" -> search(query["query"].orEmpty(), page(query))
                    method == "GET" && segments.size == 2 && segments[0] == "articles" -> articles.find { it["id"] == segments[1] }?.let(::withRelated)
                    method == "GET" && path == "conversations" -> list(customer(exchange), page(query))
                    method == "GET" && segments.size == 2 && segments[0] == "conversations" ->
                        find(segments[1])?.takeIf { it.owner == customer(exchange) }?.let { full(it, "http://" + exchange.requestHeaders.getFirst("Host") + exchange.requestURI.rawPath.substringBefore("/conversations/")) }
                    method == "GET" && segments.size == 2 && segments[0] == "attachments" -> {
                        val file = attachments[segments[1]]
                        if (file == null) null else return@createContext respond(exchange, 200, file.second)
                    }
                    method == "POST" && path == "conversations" -> create(exchange, body)
                    method == "POST" && segments.size == 3 && segments[0] == "conversations" && segments[2] == "threads" ->
                        reply(exchange, segments[1], body)
                    method == "POST" && path == "attachments" -> upload(query["filename"].orEmpty(), raw)
                    method == "POST" && path in listOf("identify", "push-subscriptions", "events") -> {
                        if (path == "events" && body["type"] == "article-viewed") articleViews.merge(body["value"].toString(), 1, Int::plus)
                        mapOf("id" to "r${ids.incrementAndGet()}")
                    }
                    else -> null
                }
                if (answer == null) respond(exchange, 404, "{\"error\":\"not found\"}".toByteArray())
                else respond(exchange, 200, jsonAdapter.toJson(answer).toByteArray())
            } catch (e: IllegalArgumentException) {
                respond(exchange, 400, jsonAdapter.toJson(mapOf("error" to e.message)).toByteArray())
            }
        }
    }

    private fun create(exchange: HttpExchange, body: Map<String, Any?>): Map<String, Any?> {
        val message = body["message"]?.toString().orEmpty()
        require(message.isNotBlank()) { "message is required" }
        val email = body["email"]?.toString().orEmpty()
        val owner = email.ifEmpty { customer(exchange) }
        val files = strings(body["attachments"])
        require(files.all { attachments.containsKey(it) }) { "unknown attachment" }
        @Suppress("UNCHECKED_CAST")
        val conversation = Conversation("c${ids.incrementAndGet()}", owner, body["subject"]?.toString().orEmpty(),
            (body["customFields"] as? Map<String, Any?>).orEmpty())
        conversation.threads.add(Thread("t${ids.incrementAndGet()}", message, body["name"]?.toString().orEmpty(), true, now(), files))
        conversations.add(conversation)
        return mapOf("id" to conversation.id)
    }

    private fun reply(exchange: HttpExchange, id: String, body: Map<String, Any?>): Map<String, Any?>? {
        val conversation = find(id)?.takeIf { it.owner == customer(exchange) } ?: return null
        val text = body["body"]?.toString().orEmpty()
        val files = strings(body["attachments"])
        require(text.isNotBlank() || files.isNotEmpty()) { "empty reply" }
        require(files.all { attachments.containsKey(it) }) { "unknown attachment" }
        val thread = Thread("t${ids.incrementAndGet()}", text, body["name"]?.toString().orEmpty(), true, now(), files)
        conversation.threads.add(thread)
        return mapOf("id" to thread.id)
    }

    private fun upload(filename: String, content: ByteArray): Map<String, Any?> {
        require(filename.isNotEmpty() && content.isNotEmpty()) { "empty attachment" }
        val id = "f${ids.incrementAndGet()}"
        attachments[id] = filename to content
        return mapOf("id" to id)
    }

    private fun list(owner: String, page: Int): Map<String, Any?> {
        val mine = synchronized(conversations) { conversations.filter { it.owner == owner }.reversed() }
        return paged(mine.map(::preview), page)
    }

    private fun search(term: String, page: Int): Map<String, Any?> {
        val words = term.lowercase().split(" ").filter { it.isNotBlank() }
        val hits = articles.filter { a -> words.isNotEmpty() && words.all { "${a["name"]} ${a["text"]}".lowercase().contains(it) } }
        return paged(hits.map(::suggestion), page)
    }

    private fun paged(items: List<Any?>, page: Int): Map<String, Any?> {
        val pages = maxOf(1, (items.size + PAGE_SIZE - 1) / PAGE_SIZE)
        return mapOf("items" to items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE), "paging" to mapOf("page" to page, "pages" to pages))
    }

    private fun preview(c: Conversation): Map<String, Any?> {
        val threads = synchronized(c.threads) { c.threads.toList() }
        return mapOf(
            "id" to c.id, "subject" to c.subject, "threadCount" to threads.size,
            "firstThread" to threads.firstOrNull()?.let(::threadPreview), "lastThread" to threads.lastOrNull()?.let(::threadPreview),
            "agents" to if (threads.any { !it.isSelf }) agents else emptyList<Any>()
        )
    }

    private fun threadPreview(t: Thread) =
        mapOf("preview" to t.body.take(100), "createdBy" to participant(t), "createdAt" to t.createdAt)

    private fun full(c: Conversation, base: String) = mapOf("id" to c.id, "subject" to c.subject, "threads" to synchronized(c.threads) {
        c.threads.map { t ->
            mapOf("id" to t.id, "body" to t.body, "createdBy" to participant(t), "createdAt" to t.createdAt,
                "attachments" to t.attachments.map { mapOf("id" to it, "filename" to attachments[it]?.first, "url" to "$base/attachments/$it") })
        }
    })

    private fun withRelated(a: Map<String, Any?>) = a + ("related" to strings(a["related"]).mapNotNull { id ->
        articles.find { it["id"] == id }?.let { mapOf("id" to id, "name" to it["name"], "url" to it["url"], "preview" to it["text"].toString().take(60)) }
    })

    private fun participant(t: Thread) = mapOf("name" to t.name, "isSelf" to t.isSelf)

    private fun suggestion(a: Map<String, Any?>) = mapOf("id" to a["id"], "title" to a["name"], "url" to a["url"])

    private fun find(id: String) = synchronized(conversations) { conversations.find { it.id == id } }

    /** The user a request comes from: its email, or for a visitor its install id. */
    private fun customer(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("X-Beacon-Email").orEmpty().ifEmpty { "install:" + exchange.requestHeaders.getFirst("X-Beacon-Install-Id") }

    private fun page(query: Map<String, String>) = query["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1

    private fun strings(value: Any?): List<String> = (value as? List<*>).orEmpty().map { it.toString() }

    @Suppress("UNCHECKED_CAST")
    private fun parse(raw: ByteArray): Map<String, Any?> =
        if (raw.isEmpty()) emptyMap() else (jsonAdapter.fromJson(String(raw)) as? Map<String, Any?>) ?: throw IllegalArgumentException("not a JSON object")

    private fun field(id: Int, name: String, type: String, required: Boolean, options: List<Any>? = null) =
        mapOf("id" to id, "name" to name, "type" to type, "required" to required, "options" to options)

    private fun article(id: String, name: String, text: String, related: List<String>) =
        mapOf("id" to id, "name" to name, "text" to text, "url" to "https://help.example.com/$id", "related" to related)

    private fun now() = Instant.now().toString()

    private fun params(query: String?): Map<String, String> =
        query?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        } ?: emptyMap()

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
