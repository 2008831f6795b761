/*
 * Drives ChooserActivity against the stub API. With chat available it shows both options and
 * passes on the message screen's result; with chat overridden off it opens the message form at
 * once and finishes.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.domain.send.ChooserActivity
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
class ChooserTest {

    @Before
    fun setUp() {
        StubServer.ensureStarted()
    }

    @Test
    fun withChatOnOffersBothAndForwardsTheSentResult() {
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java).setup().get()
        val container = chooser.findViewById<View>(R.id.hs_beacon_chooser_container)
        // The container turns visible only after the store's load returns, so the test waits for
        // it before checking the options.
        waitUntil { container.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.beacon_choose_chat).visibility)
        assertEquals("Message", chooser.findViewById<TextView>(R.id.beacon_choose_message_title).text.toString())
        assertEquals("Chat", chooser.findViewById<TextView>(R.id.beacon_choose_chat_title).text.toString())

        chooser.findViewById<View>(R.id.beacon_choose_message).performClick()
        val started = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(BeaconSendMessageActivity::class.java.name, started.intent.component!!.className)
        // The form is started for a result under the request code that BeaconBaseActivity defines
        // for sending a message.
        assertEquals(BeaconBaseActivity.sendMessageRequestCode(), started.requestCode)

        // Feeding RESULT_OK back as the message screen's result makes the chooser set the same
        // result and finish.
        shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun withChatOffGoesStraightToTheForm() {
        // Setting this override in the datastore is enough for the chooser to skip the choice.
        Beacon.datastore().overrideChatEnabled = false
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java).setup().get()
        waitUntil { shadowOf(chooser).peekNextStartedActivity() != null }
        assertEquals(BeaconSendMessageActivity::class.java.name, shadowOf(chooser).nextStartedActivity.component!!.className)
        assertTrue(chooser.isFinishing)
    }
}
