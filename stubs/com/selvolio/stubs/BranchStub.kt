package com.selvolio.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * In-memory stand-in for Branch's server (referral links and credits), which can't be had here; the SDK reaches it
 * through [BranchClient]. Under `/v1/` it answers only the calls the app's Branch use makes: session install/open
 * (a new identity for a device that has none), short links made from the request (feature and invitee), the credits
 * of an identity ([credits], which only tests set), redeem (lowers them) and events. Every request, once answered, is
 * kept in [received] as its path below `/v1/` and its body.
 */
object BranchStub {
    val credits: MutableMap<String, Int> = ConcurrentHashMap()
    val received: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())
    private val ids = AtomicInteger()

    fun register(server: HttpServer) {
        server.createContext("/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/v1/")
            val raw = String(exchange.requestBody.readBytes())
            val body = if (raw.isEmpty()) JSONObject() else JSONObject(raw)
            val reply = when {
                path == "install" || path == "open" -> {
                    val identity = body.optString("identity_id").takeIf { it.startsWith("identity-") } ?: "identity-" + ids.incrementAndGet()
                    JSONObject().put("identity_id", identity).put("device_fingerprint_id", "device-$identity")
                        .put("session_id", "session-" + ids.incrementAndGet()).put("link", StubServer.baseUrl + "/" + identity)
                        .put("data", "{\"+clicked_branch_link\":false}")
                }
                path == "url" -> JSONObject(body.optString("data", "{}")).let { data ->
                    JSONObject().put("url", StubServer.baseUrl + "/" + body.optString("feature") + "/" + data.optString("invitee"))
                }
                path.startsWith("credits/") -> JSONObject().put("default", credits[path.removePrefix("credits/")] ?: 0)
                path == "redeem" -> JSONObject().also { credits.merge(body.getString("identity_id"), -body.getInt("amount"), Int::plus) }
                path == "event" -> JSONObject()
                else -> null
            }
            val bytes = (reply ?: JSONObject().put("error", "unknown call $path")).toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            received.add(path to body)
        }
    }
}
