/*
 * Declares one query that tells whether chat is switched on.
 */
package com.melvinia.beacon.internal.core.util

interface FeatureFlags {
    fun isChatEnabled(): Boolean
}
