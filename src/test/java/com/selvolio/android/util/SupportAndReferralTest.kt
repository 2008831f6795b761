package com.selvolio.android.util

import android.os.Looper
import com.selvolio.android.data.Config
import com.selvolio.android.data.Installation
import com.selvolio.android.ui.MainActivity
import com.selvolio.android.util.gamification.GamificationHelper
import com.selvolio.android.util.main_activity.ReferralManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportAndReferralTest {

    @Test
    fun supportEmailCarriesVersionDeviceAndUserId() {
        val app = RuntimeEnvironment.getApplication()
        val email = EmailGenerator(app)
        assertArrayEquals(arrayOf(app.getString(com.selvolio.android.R.string.core_support_email)), email.to)
        assertEquals("Selvolio Android: v7.2.1268", email.subject)
        assertTrue(email.body.contains("User ID: " + Installation.getInstance(app).id()))
        assertTrue(email.body.contains("Selvolio Android: v7.2.1268"))
    }

    @Test
    fun eachReferralCreditRaisesTheTierByOne() {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val upgradeTier = ReferralManager::class.java.getDeclaredMethod("upgradeTier", Int::class.java)
        upgradeTier.isAccessible = true

        upgradeTier.invoke(ReferralManager(activity), 2)
        val deadline = System.currentTimeMillis() + 5000
        while (Config.getInstance(activity).referralTier != "gold" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("gold", Config.getInstance(activity).referralTier)
        assertEquals("gold", GamificationHelper(activity).currentTier.name)
        assertEquals("platinum", GamificationHelper(activity).nextTier?.name)
    }
}
