package com.melvinia.beacon.model

/** The screen the Beacon opens on. */
enum class BeaconScreens {
    DEFAULT,
    CONTACT_FORM_SCREEN,
    PREVIOUS_MESSAGES_SCREEN,
    SEARCH_SCREEN,
    ARTICLE_SCREEN
}
