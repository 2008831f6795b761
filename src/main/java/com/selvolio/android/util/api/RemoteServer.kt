package com.selvolio.android.util.api

import java.net.URI

/**
 * The one setting that points every remote URL of the app (and of the Beacon it initialises) at
 * another server: the system property `selvolio.server`, e.g. `http://127.0.0.1:18765`. Unset, the
 * URLs that the code names are used as they are.
 */
internal object RemoteServer {
    const val PROPERTY = "selvolio.server"

    /** Returns [url] with its scheme, host and port replaced by the setting's, path and query kept. */
    fun url(url: String): String {
        val server = System.getProperty(PROPERTY)?.trimEnd('/') ?: return url
        val uri = URI(url)
        return server + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
