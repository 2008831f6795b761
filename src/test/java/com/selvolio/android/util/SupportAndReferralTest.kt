/*
 * Covers the support email, referral tiers and referral links. setUp starts the stub server and
 * the test WorkManager, empties the list of calls recorded by BranchStub, and grants INTERNET. One
 * test reaches the private upgradeTier of ReferralManager through reflection. Another sets credits
 * on the stub and restarts the activity, then expects a higher tier and redeemed credits. Where
 * results arrive after the call that causes them, the tests wait with idleUntil or a polling loop.
 */
package com.selvolio.android.util

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvolio.android.R
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import com.selvolio.android.ui.MainActivity
import com.selvolio.android.ui.idleUntil
import com.selvolio.android.util.gamification.GamificationHelper
import com.selvolio.android.util.main_activity.ReferralManager
import com.selvolio.stubs.BranchStub
import com.selvolio.stubs.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SupportAndReferralTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The stub's list is shared across tests, so it is emptied and each test sees only its own
        // calls.
        BranchStub.received.clear()
        // Granted at install on a device (the manifest asks for it); Branch checks it before each call.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
    }

    @Test
    fun supportEmailCarriesVersionDeviceAndUserId() {
        val app = RuntimeEnvironment.getApplication()
        val email = EmailGenerator(app)
        // The recipients array holds only the support address from resources.
        assertArrayEquals(arrayOf(app.getString(com.selvolio.android.R.string.core_support_email)), email.to)
        assertEquals("Selvolio Android: v7.2.1268", email.subject)
        assertTrue(email.body.contains("User ID: " + Installation.getInstance(app).id()))
        assertTrue(email.body.contains("Selvolio Android: v7.2.1268"))
    }

    @Test
    fun eachReferralCreditRaisesTheTierByOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // upgradeTier is private, so it is found by reflection. Int::class.java is the primitive
        // int, which matches an Int parameter.
        val upgradeTier = ReferralManager::class.java.getDeclaredMethod("upgradeTier", Int::class.java)
        upgradeTier.isAccessible = true

        // Two referral credits are expected to move the tier to gold.
        upgradeTier.invoke(ReferralManager(activity), 2)
        val deadline = System.currentTimeMillis() + 5000
        // The tier is written after the call returns, so Config is polled for up to five seconds.
        while (Config.getInstance(activity).referralTier != "gold" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Runs any main-thread updates posted after the write.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("gold", Config.getInstance(activity).referralTier)
        assertEquals("gold", GamificationHelper(activity).currentTier.name)
        // Next after gold comes platinum.
        assertEquals("platinum", GamificationHelper(activity).nextTier?.name)
    }

    @Test
    fun shareWithOpensAChooserWithTheStubsLinkForThisUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.share_button).performClick()
        // share_other inside the share dialog starts the chooser once the referral link is ready.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_other).performClick()
        // peek leaves the intent in the queue, so nextStartedActivity below still reads it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text sits in the intent that the chooser wraps.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the failure message, so a failing run shows what was actually
        // shared.
        assertTrue(text, text.contains(StubServer.baseUrl + "/referral/" + Config.getInstance(app).userId))
    }

    @Test
    fun creditsOnTheStubRaiseTheTierOnTheNextStartAndAreRedeemed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // At startup the app asks the stub for credits, and the request path ends with the user's
        // identity.
        idleUntil { BranchStub.received.any { it.first.startsWith("credits/") } }
        val identity = BranchStub.received.first { it.first.startsWith("credits/") }.first.removePrefix("credits/")
        // Credits are set only after the first start, so the first start shows no gold tier.
        BranchStub.credits[identity] = 2
        val tier = controller.get().findViewById<TextView>(R.id.gamification_text)
        assertFalse(tier.text.startsWith("Tier: gold"))

        controller.pause().stop()
        // The restarted activity asks for credits again and finds two waiting.
        controller.restart().resume()
        // Passes once the tier reads gold and the stub's credits for the identity are back to 0,
        // meaning they were redeemed.
        idleUntil { tier.text.startsWith("Tier: gold") && BranchStub.credits[identity] == 0 }
    }

    @Test
    fun firstVpnConnectionSendsVpnConnectedToTheStub() {
        // An install time of now makes this connection come soon after install, unlike the
        // two-hour backdating in FirstInstallTest.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.vpn_toggle_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Passes when the stub records an event request named vpn_connected; idleUntil throws
        // after its timeout otherwise.
        idleUntil { BranchStub.received.any { it.first == "event" && it.second.optString("event") == "vpn_connected" } }
    }
}
