/*
 * Binds conversation previews into list rows. The adapter supplies the row layout and inflates it.
 * Each view holder looks up the row's child views once and then fills them on every bind: title,
 * latest reply preview, relative update time, thread count and agent avatars. Most row parts are
 * shown or hidden on both branches of each check, because a recycled row keeps whatever visibility
 * the previous conversation left. The received label is hidden early when a last thread exists,
 * but its final visibility is decided by the last block of bind.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.common.widget.BeaconParticipantsView
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R

internal class ConversationsAdapter(itemClick: (BeaconConversationPreview) -> Unit) :
    BaseListAdapter<BeaconConversationPreview>(itemClick, false) {

    override fun getItemLayout(): Int {
        return R.layout.hs_beacon_view_conversations_item
    }

    /**
     * Inflates without attaching to the parent, so the list attaches the row itself while the row
     * still gets layout params from the parent.
     */
    override fun createViewHolder(parent: ViewGroup): BaseListAdapter.BaseViewHolder<BeaconConversationPreview> {
        return ConversationViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(getItemLayout(), parent, false)
        )
    }

    internal class ConversationViewHolder(private val view: View) :
        BaseListAdapter.BaseViewHolder<BeaconConversationPreview>(view) {

        /**
         * Resolved lazily from the row's context on the first bind; every string shown in bind
         * comes from this resolver.
         */
        private val stringResolver: BeaconStringResolver by lazy {
            BeaconComponent.from(view.context).stringResolver()
        }

        private val receivedView: TextView = view.findViewById(R.id.conversations_item_received)
        private val lastThreadView: TextView = view.findViewById(R.id.conversations_item_last_thread)
        private val firstThreadView: TextView = view.findViewById(R.id.conversations_item_first_thread)
        private val lastUpdatedView: TextView = view.findViewById(R.id.conversations_item_last_updated)
        private val lastUpdatedLabelView: TextView =
            view.findViewById(R.id.conversations_item_last_updated_label)

        private val infoLayout: View = view.findViewById(R.id.conversations_info_layout)
        private val totalThreadsView: TextView =
            view.findViewById(R.id.conversations_item_total_threads)
        private val agentsView: BeaconParticipantsView =
            view.findViewById(R.id.conversations_item_agents)

        override fun bind(conversation: BeaconConversationPreview, itemClick: (BeaconConversationPreview) -> Unit) {
            // Builds the title, a space and the body, with only the title bold: for an 8-character
            // title the span covers indexes 0 to 8, leaving the space and body plain.
            val receivedText = SpannableStringBuilder(
                stringResolver.receivedTitle() + " " + stringResolver.receivedText()
            ).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    stringResolver.receivedTitle().length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            receivedView.text = receivedText
            lastUpdatedLabelView.text = stringResolver.lastUpdatedLabel()
            firstThreadView.text = when {
                // A null or blank subject falls back to the first thread's preview rendered from
                // HTML, and to an empty string when there is no first thread or no preview.
                conversation.subject.isNullOrBlank() -> conversation.firstThread?.preview?.fromHtml() ?: ""
                else -> conversation.subject
            }
            when (conversation.lastThread) {
                // The received label is not touched on this branch; the block after the agents
                // decides it.
                null -> {
                    hide(infoLayout)
                    hide(lastThreadView)
                }
                else -> {
                    // This hide is provisional, because the block after the agents can show the
                    // label again.
                    hide(receivedView)
                    show(lastThreadView)
                    show(infoLayout)
                    when {
                        // A last thread with no creator hides the preview.
                        conversation.lastThread?.createdBy != null -> {
                            when {
                                // A last thread written by the user hides the preview, so only
                                // replies from others are previewed.
                                conversation.lastThread?.createdBy?.isSelf!! -> hide(lastThreadView)
                                else -> {
                                    lastThreadView.text = conversation.lastThread?.preview
                                    show(lastThreadView)
                                }
                            }
                        }
                        else -> hide(lastThreadView)
                    }
                    // The leading space separates the relative time from the label text set above.
                    val date = conversation.lastThread?.createdAt
                    lastUpdatedView.text = " ${date?.relativeTime(stringResolver.relativeTimeLabel())}"
                }
            }

            // The thread count is shown only when a last thread exists; for example, a threadCount
            // of 3 shows "3".
            when (conversation.lastThread) {
                null -> hide(totalThreadsView)
                else -> {
                    show(totalThreadsView)
                    totalThreadsView.text = "${conversation.threadCount}"
                }
            }

            when {
                // Participants are set only when there are agents; otherwise the view is hidden.
                conversation.agents.isNotEmpty() -> {
                    agentsView.setParticipants(conversation.agents)
                    show(agentsView)
                }
                else -> hide(agentsView)
            }

            // The received label stays visible unless the last thread was written by someone else
            when {
                // The label is shown when the first thread is by the user and there is no last
                // thread. It is hidden when the first thread is by the user but the last thread is
                // by an agent. It is also hidden when the first thread has no creator or was
                // written by someone else.
                conversation.firstThread?.createdBy != null -> {
                    when {
                        conversation.firstThread?.createdBy?.isSelf!! -> {
                            when (conversation.lastThread) {
                                null -> show(receivedView)
                                else -> {
                                    when {
                                        // A last thread with no creator counts as written by the
                                        // user, so the label stays shown.
                                        conversation.lastThread?.createdBy?.isSelf ?: true -> show(receivedView)
                                        else -> hide(receivedView)
                                    }
                                }
                            }
                        }
                        else -> hide(receivedView)
                    }
                }
                else -> hide(receivedView)
            }
            // Replaced on every bind so a recycled row reports its current conversation.
            view.setOnClickListener { itemClick(conversation) }
        }
    }
}
