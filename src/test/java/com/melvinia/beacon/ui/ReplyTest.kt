/*
 * Drives the reply composer for a conversation under Robolectric, against the stub server. setUp
 * creates a conversation, asks BeaconComposeReplyActivity.startComposeReply to open from a host
 * activity, takes the intent that call started and builds the composer from it. One test sends the
 * typed text and checks the result code and both thread bodies in order. The other presses back
 * and checks the draft-saved result code, the stored draft and that no thread was added.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyTest {

    private lateinit var conversationId: String
    private lateinit var composer: BeaconComposeReplyActivity

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        conversationId = createConversation("Billing")
        val host = hostActivity()
        BeaconComposeReplyActivity.startComposeReply(host, conversationId)
        // Robolectric records started intents instead of opening them, so the composer is built
        // from the captured intent with whatever extras startComposeReply put in.
        val intent = shadowOf(host).nextStartedActivity
        composer = Robolectric.buildActivity(BeaconComposeReplyActivity::class.java, intent).setup().get()
        // Runs pending main-looper work so the composer's setup has finished before a test types.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun message() = composer.findViewById<EditText>(R.id.beacon_send_reply_message)

    @Test
    fun sendsTheReplyAndCloses() {
        message().setText("Any news?")
        composer.findViewById<View>(R.id.beacon_bottom_bar_send).performClick()
        waitUntil { composer.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(composer).resultCode)
        val threads = beaconApi().conversation(conversationId).threads
        // The reply comes after the conversation's existing thread, so the order in this list is
        // checked too.
        assertEquals(listOf("First message", "Any news?"), threads.map { it.body })
    }

    @Test
    fun backSavesTheDraftAndCloses() {
        message().setText("Half written")
        composer.onBackPressed()
        waitUntil { composer.isFinishing }
        assertEquals(BeaconComposeReplyActivity.getResultDraftSavedCode(), shadowOf(composer).resultCode)
        assertEquals("Half written", BeaconDraftsProvider(composer).conversationDraft(conversationId))
        assertTrue(beaconApi().conversation(conversationId).threads.size == 1)
    }
}
