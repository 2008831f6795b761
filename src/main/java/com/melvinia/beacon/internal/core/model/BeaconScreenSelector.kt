package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens

/** The screen the next open of the Beacon starts on, with its arguments. */
data class BeaconScreenSelector(val screen: BeaconScreens, val args: List<String>) {
    companion object {
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT, emptyList())
    }
}
