/*
 * Shows the user's previous conversations, loaded page by page through a BeaconViewModel whose
 * states decide which of list, spinner or message view is visible. Scrolling to the last row asks
 * for the next page, guarded by hasMore so one request goes out per page. Returning from the reply
 * composer with a sent reply or a saved draft reloads from the first page.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconComponent
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationsActions
import com.melvinia.beacon.internal.store.ConversationsState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

/**
 * Previous messages: the user's conversations, a page at a time; a tapped one opens the reply
 * composer for it, and the toolbar action opens the form for a new message.
 */
internal class BeaconConversationsActivity : BeaconBaseActivity() {

    /**
     * Looked up on first use, which must come after setContentView in onCreate.
     */
    private val list by lazy { findViewById<RecyclerView>(R.id.beacon_conversations_list) }
    private val loading by lazy { findViewById<BeaconLoadingView>(R.id.beacon_conversations_loading) }
    private val message by lazy { findViewById<BeaconMessageView>(R.id.beacon_conversations_message) }

    /**
     * The factory is built for the conversations screen; ViewModelProviders keeps the same view
     * model across configuration changes.
     */
    private val viewModel by lazy {
        val factory = BeaconComponent.from(this).viewModelFactory(BeaconViewModelFactory.Screen.CONVERSATIONS)
        ViewModelProviders.of(this, factory).get(BeaconViewModel::class.java)
    }

    private val adapter = ConversationsAdapter { BeaconComposeReplyActivity.startComposeReply(this, it.id) }
    /**
     * True only while the last Loaded state said more pages exist and no LoadMore is pending.
     */
    private var hasMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.beacon_activity_conversations)
        setSupportActionBar(toolbar)
        setupToolbar()
        title = stringResolver.previousMessagesText()

        val layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        list.adapter = adapter
        // The next page is asked for once the last row shows.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // E.g. with 20 rows, the request fires when position 19 is the last visible one.
                if (hasMore && layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    // Cleared before dispatching so further scroll events don't request the same
                    // page again; the next Loaded state sets it anew.
                    hasMore = false
                    viewModel.dispatch(ConversationsActions.LoadMore)
                }
            }
        })

        viewModel.viewState.observe(this, Observer { it?.let(::render) })
        // Only on first creation; after recreation the retained view model's LiveData hands its
        // latest state to the new observer.
        if (savedInstanceState == null) {
            viewModel.dispatch(ConversationsActions.Load)
        }
    }

    private fun render(state: ViewState) {
        when (state) {
            is ViewState.Loading -> {
                // The spinner replaces the list only when nothing is shown yet, so loading a
                // further page keeps the rows visible.
                if (adapter.itemCount == 0) {
                    list.hide()
                    loading.show()
                }
                message.hide()
            }
            is ConversationsState.Loaded -> {
                loading.hide()
                message.hide()
                list.show()
                hasMore = state.hasMore
                // The state carries every page loaded so far, so the adapter is given the whole
                // list.
                adapter.setItems(state.conversations)
            }
            is ConversationsState.Empty -> {
                loading.hide()
                list.hide()
                message.showMessage(stringResolver.noConversations())
            }
            is ViewState.ErrorState -> {
                loading.hide()
                list.hide()
                // Retry starts over from the first page.
                message.showError(state) { viewModel.dispatch(ConversationsActions.Load) }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Titled with the header text and always in the toolbar; it opens the new-message form.
        menu.add(stringResolver.header()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener { BeaconSendMessageActivity.startFromPreviousMessage(this); true }
        return true
    }

    /** A reply sent or a draft saved in the composer changes the list: it is loaded again. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BeaconComposeReplyActivity.getComposeRequestCode() &&
            (resultCode == RESULT_OK || resultCode == BeaconComposeReplyActivity.getResultDraftSavedCode())
        ) {
            // Load resets paging, so the list is rebuilt from page one.
            viewModel.dispatch(ConversationsActions.Load)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button just closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BeaconConversationsActivity::class.java))
        }
    }
}
