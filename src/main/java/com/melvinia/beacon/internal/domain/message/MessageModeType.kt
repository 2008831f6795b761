package com.melvinia.beacon.internal.domain.message

/** How the contact form sends: a standard message, or one that asks for more detail first. */
enum class MessageModeType { standard, selfService }
