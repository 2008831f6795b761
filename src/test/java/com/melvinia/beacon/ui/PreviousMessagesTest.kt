/*
 * Runs BeaconConversationsActivity against the stub API: list order and a tap into the reply
 * composer, the thread count refreshed after a reply is sent, and the new-message path with its up
 * button. RecyclerView rows become children only after a measure and layout, so the waits run both
 * before reading the list. The reply test moves the list through pause, stop, restart and resume
 * around the composer.
 */
package com.melvinia.beacon.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviousMessagesTest {

    @Before
    fun setUp() {
        StubServer.ensureStarted()
    }

    @Test
    fun listsTheConversationsAndATapOpensTheReplyComposer() {
        createConversation("Older question")
        val id = createConversation("Newer question")
        val activity = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.beacon_conversations_list)
        waitUntil {
            // Measuring and laying out inside the wait lets the adapter's rows become children of
            // the list.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            list.childCount == 2
        }
        val first = list.getChildAt(0)
        // Newest first: the conversation created second is the top row.
        assertEquals("Newer question", first.findViewById<TextView>(R.id.conversations_item_first_thread).text.toString())

        first.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BeaconComposeReplyActivity::class.java.name, started.intent.component!!.className)
        assertEquals(BeaconComposeReplyActivity.getComposeRequestCode(), started.requestCode)
        // The composer receives the conversation id in this intent extra.
        assertEquals(id, started.intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE"))
    }

    @Test
    fun theListShowsTheNewCountAfterAReply() {
        createConversation("Refund")
        val controller = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.beacon_conversations_list)
        fun count(): String? {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return list.getChildAt(0)?.findViewById<TextView>(R.id.conversations_item_total_threads)?.text?.toString()
        }
        waitUntil { count() == "1" }
        list.getChildAt(0).performClick()
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        // The list goes to the background while the composer is in front; after restart and resume
        // its count must read 2.
        controller.pause().stop()
        val composer = Robolectric.buildActivity(BeaconComposeReplyActivity::class.java, started.intent).setup().get()
        composer.findViewById<EditText>(R.id.beacon_send_reply_message).setText("Still waiting")
        composer.findViewById<View>(R.id.beacon_bottom_bar_send).performClick()
        waitUntil { composer.isFinishing }
        // The composer's own result code is handed back to the list as its activity result.
        shadowOf(controller.get()).receiveResult(started.intent, shadowOf(composer).resultCode, null)
        controller.restart().resume()
        waitUntil { count() == "2" }
    }

    @Test
    fun newMessageOpensTheSendScreenWhoseUpReturnsToTheList() {
        val list = Robolectric.buildActivity(BeaconConversationsActivity::class.java).setup().get()
        val found = ArrayList<View>()
        // The new-message button is found by its text rather than by an id.
        list.window.decorView.findViewsWithText(found, "Send us a message", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(BeaconSendMessageActivity::class.java.name, intent.component!!.className)

        val send = Robolectric.buildActivity(BeaconSendMessageActivity::class.java, intent).setup().get()
        val toolbar = send.findViewById<Toolbar>(R.id.beacon_toolbar)
        found.clear()
        // The toolbar's up button is found through its content description; tapping it finishes
        // only the send screen and leaves the list open.
        toolbar.findViewsWithText(found, toolbar.navigationContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        assertTrue(send.isFinishing)
        assertFalse(list.isFinishing)
    }
}
