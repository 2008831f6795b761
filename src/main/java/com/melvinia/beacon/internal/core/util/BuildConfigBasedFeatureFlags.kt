/*
 * Reports whether chat is enabled from a build-time BuildConfig constant, so the answer is fixed
 * per build.
 */
package com.melvinia.beacon.internal.core.util

import com.melvinia.beacon.BuildConfig

class BuildConfigBasedFeatureFlags : FeatureFlags {

    override fun isChatEnabled(): Boolean {
        return BuildConfig.FF_CHAT
    }
}
