/*
 * Sends JSON requests to the Beacon API and decodes the answers with Moshi. get and post build the
 * full URL, add the identity headers, run the call synchronously through OkHttp and parse the body
 * into the requested type. Any non-success status becomes a BeaconApiException that carries the
 * status code and the body text.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** The Beacon API answered with an error status. */
class BeaconApiException(val code: Int, message: String) : IOException("Beacon API error $code: $message")

/**
 * JSON over HTTP to the Beacon API at [baseUrl]; every path lies under the Beacon's id, and every
 * request names the device and, once known, the user.
 */
abstract class BaseApiClient(private val baseUrl: String, protected val datastore: BeaconDatastore) {

    protected val moshi: Moshi = Moshi.Builder().build()
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val json = MediaType.parse("application/json; charset=utf-8")

    /**
     * Trailing slashes of the base are dropped so exactly one slash separates it from the id: base
     * "api/v1//", id "abc" and path "config" give "api/v1/abc/config".
     */
    fun url(path: String): String = baseUrl.trimEnd('/') + "/" + datastore.beaconId + "/" + path

    protected fun request(url: String): Request.Builder = Request.Builder().url(url)
        .header("X-Beacon-Install-Id", datastore.installId)
        .header("X-Beacon-Email", datastore.email)
        .header("X-Beacon-Signature", datastore.signature)

    /**
     * Blocks the calling thread until the answer is read. use closes the response, and a missing
     * body counts as empty bytes.
     */
    protected fun execute(request: Request): ByteArray =
        http.newCall(request).execute().use { response ->
            val body = response.body()?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) throw BeaconApiException(response.code(), String(body))
            body
        }

    protected fun <T> get(path: String, type: Type): T =
        parse(execute(request(url(path)).get().build()), type)

    protected fun <T> post(path: String, payload: Any, payloadType: Type, type: Type): T {
        val body = RequestBody.create(json, moshi.adapter<Any>(payloadType).toJson(payload))
        return parse(execute(request(url(path)).post(body).build()), type)
    }

    /**
     * Throws IOException when the adapter yields null, as it does for a literal JSON null.
     */
    private fun <T> parse(bytes: ByteArray, type: Type): T =
        moshi.adapter<T>(type).fromJson(String(bytes)) ?: throw IOException("Empty answer from the Beacon API")

    protected fun listType(type: Type): Type = Types.newParameterizedType(List::class.java, type)
}
