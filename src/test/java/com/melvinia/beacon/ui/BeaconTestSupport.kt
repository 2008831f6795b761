package com.melvinia.beacon.ui

import android.app.Activity
import android.os.Looper
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.CreateConversationRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; the Beacon's stores answer from IO threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A plain activity of the host app to open the Beacon's screens from. */
fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The Beacon API as the app reaches it (its url and this install's identity). */
fun beaconApi() = BeaconApiClient(Beacon.apiBaseUrl(), Beacon.datastore())

/** A conversation this install's visitor started, created on the stub API. */
fun createConversation(subject: String): String =
    beaconApi().createConversation(CreateConversationRequest("Sam", "", subject, "First message", emptyMap(), emptyList())).id
