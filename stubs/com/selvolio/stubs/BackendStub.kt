package com.selvolio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.Collections

/**
 * In-memory stand-in for the app's backend, which can't be had here: the install, CA-cert,
 * status, log-upload and flags reports (each request recorded in [reports] so a test can read it
 * back), the list of released APKs and their download, the VPN regions list, and the
 * connectivity probe `/generate_204`. It serves whatever its state holds; tests change the state.
 */
object BackendStub {
    data class Report(val path: String, val params: Map<String, String>, val userAgent: String?)
    data class Region(val id: String, val name: String, val host: String)

    val reports: MutableList<Report> = Collections.synchronizedList(mutableListOf())

    /** APK files the stub holds, by file name (e.g. `Adblock-Mobile-7.2.1270-release.apk`). */
    val apks: MutableMap<String, ByteArray> = Collections.synchronizedMap(linkedMapOf(
        "Adblock-Mobile-7.2.1270-release.apk" to "stand-in APK 7.2.1270".toByteArray()
    ))

    val regions: MutableList<Region> = Collections.synchronizedList(mutableListOf(
        Region("us-east", "US East", "us-east.nomobileads.com"),
        Region("eu-west", "EU West", "eu-west.nomobileads.com"),
        Region("ap-south", "Asia Pacific", "ap-south.nomobileads.com")
    ))

    /** How many times the connectivity probe was asked. */
    val probes = java.util.concurrent.atomic.AtomicInteger()

    /** Feature flags served on `/gen2/flags-android`. */
    val flags: MutableMap<String, Boolean> = Collections.synchronizedMap(linkedMapOf())

    private val reportPaths = listOf("/android-install", "/gen2/ca-install", "/status", "/gen2/upload-logs", "/gen2/flags-android")

    fun reportsTo(path: String): List<Report> = synchronized(reports) { reports.filter { it.path == path } }

    fun register(server: HttpServer) {
        reportPaths.forEach { path ->
            server.createContext(path) { exchange ->
                reports.add(Report(path, params(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("User-Agent")))
                val body = if (path == "/gen2/flags-android") json(synchronized(flags) { flags.toMap() }) else "{\"ok\":true}"
                respond(exchange, 200, body.toByteArray(), "application/json")
            }
        }
        server.createContext("/gen2/android-versions") { exchange ->
            val names = synchronized(apks) { apks.keys.toList() }
            respond(exchange, 200, names.joinToString(",", "[", "]") { "\"$it\"" }.toByteArray(), "application/json")
        }
        server.createContext("/example-bucket/") { exchange ->
            val file = apks[exchange.requestURI.path.removePrefix("/example-bucket/")]
            if (file == null) respond(exchange, 404, "not found".toByteArray(), "text/plain")
            else respond(exchange, 200, file, "application/vnd.android.package-archive")
        }
        server.createContext("/gen2/vpn-regions") { exchange ->
            val list = synchronized(regions) { regions.toList() }
            val body = list.joinToString(",", "[", "]") { json(mapOf("id" to it.id, "name" to it.name, "host" to it.host)) }
            respond(exchange, 200, body.toByteArray(), "application/json")
        }
        server.createContext("/generate_204") { exchange ->
            probes.incrementAndGet()
            exchange.responseHeaders.set("Content-Length", "0")
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
    }

    private fun params(query: String?): Map<String, String> =
        query?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        } ?: emptyMap()

    private fun json(map: Map<String, Any>): String =
        map.entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is String) "\"$v\"" else "$v" }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
