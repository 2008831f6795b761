package com.melvinia.beacon.internal.domain.chat

/** Where chat sessions will be kept; handed to the screens' factory, which builds no chat screen yet. */
class BeaconChatDatastore
