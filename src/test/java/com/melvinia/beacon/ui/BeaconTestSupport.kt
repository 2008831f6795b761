package com.melvinia.beacon.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.CreateConversationRequest
import org.junit.Assert.assertEquals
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

/**
 * Opens the Beacon from a host activity as the app does and runs its entry screen until it starts
 * the next one; returns the entry screen and the intent it started.
 */
fun openBeacon(open: (Activity) -> Unit): Pair<BeaconActivity, Intent> {
    val host = hostActivity()
    open(host)
    val beaconIntent = shadowOf(host).nextStartedActivity
    assertEquals(BeaconActivity::class.java.name, beaconIntent.component!!.className)
    val beacon = Robolectric.buildActivity(BeaconActivity::class.java, beaconIntent).setup().get()
    waitUntil { shadowOf(beacon).peekNextStartedActivity() != null }
    return beacon to shadowOf(beacon).nextStartedActivity
}

/** The Beacon API as the app reaches it (its url and this install's identity). */
fun beaconApi() = BeaconApiClient(Beacon.apiBaseUrl(), Beacon.datastore())

/** A conversation this install's visitor started, created on the stub API. */
fun createConversation(subject: String): String =
    beaconApi().createConversation(CreateConversationRequest("Sam", "", subject, "First message", emptyMap(), emptyList())).id
