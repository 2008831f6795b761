package com.selvolio.android.util.main_activity

/**
 * A card at the bottom of the main screen; the main activity initializes each card once its layout
 * is set.
 */
interface BottomCard {
    fun initialize()
}
