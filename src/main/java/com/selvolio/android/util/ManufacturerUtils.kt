package com.selvolio.android.util

import android.os.Build
import java.util.Locale

object ManufacturerUtils {
    /** Makers whose battery managers stop background VPN restarts, so the app is opened instead. */
    private val CHINESE_MANUFACTURERS = listOf("xiaomi", "huawei", "honor", "oppo", "vivo", "oneplus", "realme", "meizu", "lenovo", "zte")

    fun isChineseManufacturer(): Boolean =
        Build.MANUFACTURER.lowercase(Locale.US) in CHINESE_MANUFACTURERS
}
