package com.melvinia.beacon

/** Build-time switches of the Beacon SDK. */
object BuildConfig {
    /** Chat may be offered in the chooser. */
    const val FF_CHAT = true
}
