/*
 * Exercises the contact form of BeaconSendMessageActivity from start to finish. setUp opens the
 * beacon at the contact form screen, builds the form activity from the intent it returns and waits
 * until the form view is visible. The main test submits the empty form to see the required-field
 * errors, fills the fields and attaches a file through a faked picker result. It then removes that
 * file, attaches another, sends, and reads the created conversation back from the API. A second
 * test checks that a multiline custom field keeps two typed lines.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.common.widget.customfields.DropdownCustomFieldView
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.model.BeaconScreens
import com.selvolio.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendMessageTest {

    private lateinit var activity: BeaconSendMessageActivity

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // Only the second part of the pair is used: the intent that the form activity is built
        // from.
        val (_, form) = openBeacon { BeaconActivity.open(it, BeaconScreens.CONTACT_FORM_SCREEN, ArrayList()) }
        activity = Robolectric.buildActivity(BeaconSendMessageActivity::class.java, form).setup().get()
        waitUntil { view<View>(R.id.beacon_message_form).visibility == View.VISIBLE }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun error(id: Int) = view<TextInputLayout>(id).error?.toString()

    /**
     * Taps attach and takes the picker request that the activity started for a result. It writes a
     * small file into the cache dir and answers that request with RESULT_OK and the file's URI, as
     * a picker on a device would.
     */
    private fun attach(name: String) {
        view<View>(R.id.beacon_bottom_bar_attach).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        val file = File(activity.cacheDir, name).apply { writeText("log of $name") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun sendsAMessageWithTheFormOnTheApi() {
        val customFields = view<BeaconFormCustomFieldsView>(R.id.beacon_message_form_custom_fields)
        // Later steps reach custom fields by index (children 1 and 3), so this count guards those
        // positions.
        assertEquals(5, customFields.childCount)

        view<View>(R.id.beacon_bottom_bar_send).performClick()
        // Waiting on the message field's error lets the validation of the blank submit show before
        // the name and email errors are read.
        waitUntil { error(R.id.beacon_message_form_message_input_layout) != null }
        assertEquals("This field is required", error(R.id.beacon_message_form_name_input_layout))
        assertEquals("This field is required", error(R.id.beacon_item_email_input_layout))

        view<EditText>(R.id.beacon_message_form_name).setText("Sam")
        view<EditText>(R.id.beacon_item_email).setText("sam@example.com")
        view<EditText>(R.id.message_subject).setText("VPN drops")
        // A tap on the empty message field focuses it for typing.
        val message = view<EditText>(R.id.message_field)
        assertFalse(message.isFocused)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { message.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        assertTrue(message.isFocused)
        message.setText("It disconnects every hour")
        (customFields.getChildAt(1) as DropdownCustomFieldView).bindValue(BeaconCustomFieldValue(2, "22"))
        // With every required field filled, the message field no longer carries an error.
        assertNull(error(R.id.beacon_message_form_message_input_layout))

        val attachments = view<BeaconAttachmentsView>(R.id.beacon_message_form_attachments_section)
        attach("first.txt")
        waitUntil { attachments.attachmentCount() == 1 }
        // Removing the first file and picking a second checks that remove empties the list and
        // that a later pick still works, so only log.txt is sent.
        attachments.getChildAt(0).findViewById<View>(R.id.beacon_attachment_remove).performClick()
        waitUntil { attachments.attachmentCount() == 0 }
        attach("log.txt")
        waitUntil { attachments.attachmentCount() == 1 }

        view<View>(R.id.beacon_bottom_bar_send).performClick()
        waitUntil { view<View>(R.id.beacon_message_sent_container).visibility == View.VISIBLE }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // single fails unless exactly one conversation has the subject typed above.
        val created = beaconApi().conversations(1).items.single { it.subject == "VPN drops" }
        assertEquals("It disconnects every hour", created.firstThread!!.preview)
        // Only the re-added file remains, so the new conversation's single thread has exactly one
        // attachment.
        assertEquals(1, beaconApi().conversation(created.id).threads.single().attachments.size)
    }

    @Test
    fun aMultilineCustomFieldKeepsTwoTypedLines() {
        val customFields = view<BeaconFormCustomFieldsView>(R.id.beacon_message_form_custom_fields)
        val steps = customFields.getChildAt(3).findViewById<EditText>(R.id.custom_field_text)
        steps.setText("Rebooted\nReinstalled")
        // measure with 0,0 (unspecified specs) builds the text layout; without it steps.layout can
        // still be null when lineCount is read.
        steps.measure(0, 0)
        assertEquals("Rebooted\nReinstalled", steps.text.toString())
        assertEquals(2, steps.layout.lineCount)
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so multiline or other flags set
        // in inputType don't change the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT, steps.inputType and InputType.TYPE_MASK_CLASS)
    }
}
