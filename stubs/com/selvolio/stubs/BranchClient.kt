package com.selvolio.stubs

import com.selvolio.android.util.api.RemoteServer
import io.branch.referral.BranchError
import io.branch.referral.network.BranchRemoteInterface
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Stand-in network client for the Branch SDK, installed by [StubServer]: Branch 5.0.1 speaks only HTTPS to its own
 * host, so this client sends each of its requests over plain HTTP to where `selvolio.server` points
 * ([RemoteServer.url]) and hands the reply back to the SDK. [BranchStub] answers there.
 */
class BranchClient : BranchRemoteInterface() {
    override fun doRestfulGet(url: String): BranchResponse = send(url, null)

    override fun doRestfulPost(url: String, payload: JSONObject): BranchResponse = send(url, payload)

    private fun send(url: String, payload: JSONObject?): BranchResponse = try {
        // The SDK leaves its GET parameters unquoted (e.g. `metadata={}`): quote them after the setting's address.
        val server = URI(RemoteServer.url(url.substringBefore('?')))
        val target = URI(server.scheme, server.authority, server.path, url.substringAfter('?', "").ifEmpty { null }, null)
        val connection = target.toURL().openConnection() as HttpURLConnection
        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        }
        val code = connection.responseCode
        BranchResponse((if (code < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }, code)
    } catch (e: IOException) {
        throw BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY)
    }
}
