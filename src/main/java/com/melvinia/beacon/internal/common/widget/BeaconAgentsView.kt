/*
 * Builds one round text avatar per agent in a horizontal row, rebuilding all of its children on
 * each setAgents call.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.ui.R

/**
 * A row of round avatars, one per agent, each showing the agent's initials.
 */
internal open class BeaconAgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = HORIZONTAL
    }

    fun setAgents(agents: List<BeaconAgent>) {
        // Clears the old avatars so a second call replaces them rather than appending.
        removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.beacon_avatar_size)
        // Each avatar is a square the size of the avatar dimension, with an end margin of an
        // eighth of it: 48 px avatars sit 6 px apart.
        agents.forEach { agent ->
            addView(TextView(context).apply {
                text = agent.initials
                contentDescription = agent.name
                gravity = Gravity.CENTER
                setTextColor(resources.getColor(R.color.beacon_text_on_primary, null))
                setBackgroundResource(R.drawable.beacon_avatar_placeholder)
            }, LayoutParams(size, size).apply { marginEnd = size / 8 })
        }
    }
}
