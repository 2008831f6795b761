package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.model.BeaconAgent

/**
 * The avatars of the agents taking part in a conversation, in a conversations list row.
 */
internal class BeaconParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BeaconAgentsView(context, attrs, defStyleAttr) {

    fun setParticipants(participants: List<BeaconAgent>) = setAgents(participants)
}
