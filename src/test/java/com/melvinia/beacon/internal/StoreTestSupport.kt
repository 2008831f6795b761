package com.melvinia.beacon.internal

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.selvolio.stubs.StubServer
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** Starts the stub API and gives this test its own signed-out visitor. */
fun freshVisitor() {
    StubServer.ensureStarted()
    Beacon.datastore().logout()
    Beacon.datastore().clearContactFormDraft()
}

fun uniqueEmail() = "u${UUID.randomUUID()}@example.com"

/** The view model of [screen], built the way the screens build it. */
fun viewModel(screen: BeaconViewModelFactory.Screen): BeaconViewModel =
    BeaconComponent.from(RuntimeEnvironment.getApplication())
        .viewModelFactory(screen).create(BeaconViewModel::class.java)

/** Runs the main looper until the value matches; the stores answer from IO threads. */
fun <T> LiveData<T>.await(timeoutMs: Long = 10000, until: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value?.let { if (until(it)) return it }
        check(System.currentTimeMillis() < end) { "timed out, last value: $value" }
        Thread.sleep(10)
    }
}

inline fun <reified S> LiveData<*>.awaitState(): S = await { it is S } as S
