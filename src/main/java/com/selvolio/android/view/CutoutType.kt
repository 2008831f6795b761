package com.selvolio.android.view

/**
 * The parts of the main screen that the intro tutorial cuts out of its overlay.
 */
enum class CutoutType {
    CHART,
    GAME,
    SHARE,
    HELP,
    SETTINGS
}
