package com.melvinia.beacon.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.domain.conversations.BeaconConversationsActivity
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertEquals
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
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            list.childCount == 2
        }
        val first = list.getChildAt(0)
        assertEquals("Newer question", first.findViewById<TextView>(R.id.conversations_item_first_thread).text.toString())

        first.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BeaconComposeReplyActivity::class.java.name, started.intent.component!!.className)
        assertEquals(BeaconComposeReplyActivity.getComposeRequestCode(), started.requestCode)
        assertEquals(id, started.intent.getStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE"))
    }
}
