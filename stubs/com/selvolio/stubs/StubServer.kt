package com.selvolio.stubs

import com.selvolio.android.util.api.RemoteServer
import com.sun.net.httpserver.HttpServer
import io.branch.referral.Branch
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI

/**
 * Stand-in host for the servers that can't be had here: one loopback HTTP server carrying the
 * app's backend stub ([BackendStub]), the Beacon API stub ([BeaconApiStub]) and Branch's server stub
 * ([BranchStub], reached through [BranchClient], which each start installs in the Branch SDK). It listens
 * where the app's setting, the system property `selvolio.server`, points (default http://127.0.0.1:18765).
 */
object StubServer {
    const val DEFAULT = "http://127.0.0.1:18765"
    private var server: HttpServer? = null

    val baseUrl: String
        get() = System.getProperty(RemoteServer.PROPERTY) ?: DEFAULT

    /** Starts the server once per JVM; a port already bound by an earlier start is taken as running. */
    @Synchronized
    fun ensureStarted(): String {
        if (System.getProperty(RemoteServer.PROPERTY) == null) System.setProperty(RemoteServer.PROPERTY, DEFAULT)
        if (server == null) {
            val uri = URI(baseUrl)
            try {
                server = HttpServer.create(InetSocketAddress("127.0.0.1", uri.port), 0).apply {
                    BackendStub.register(this)
                    BeaconApiStub.register(this)
                    BranchStub.register(this)
                    start()
                }
            } catch (e: BindException) {
                // Already serving from an earlier class loader in this JVM.
            }
        }
        Branch.getInstance()?.setBranchRemoteInterface(BranchClient())
        return baseUrl
    }
}
