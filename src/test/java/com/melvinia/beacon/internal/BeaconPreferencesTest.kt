/*
 * Checks that BeaconPreferences keeps what is written when read back through a second instance on
 * the same application, and what logout and clear each remove. One instance writes every field; a
 * second reads them back, then has logout and clear called on it, with checks after each. The
 * override written at the start feeds the derived chatEnabled value, and contactFormOptions
 * follows the stored config.
 */
package com.melvinia.beacon.internal

import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconMessaging
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.BuildConfigBasedFeatureFlags
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyPreFilledForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconPreferencesTest {

    /**
     * Builds a new instance on each call, so the reads below come from an instance other than the
     * one that wrote.
     */
    private fun preferences() = BeaconPreferences(RuntimeEnvironment.getApplication(), BuildConfigBasedFeatureFlags())

    @Test
    fun valuesSurviveARestartLogoutDropsOnlyTheUserAndClearDropsAll() {
        val config = BeaconConfig(true, true, BeaconMessaging("soon", chatEnabled = true, contactForm = BeaconContactForm(true, false, true)), Display("Help", "#123456"))
        val draft = PreFilledForm("Ann", "Hi", "Body", listOf("file:///a.txt"), listOf("file:///a.txt"), mapOf(2 to "22"))
        val articles = listOf(SuggestedArticle.SuggestedArticleWithId("art-1"), SuggestedArticle.SuggestedArticleWithUrl("Guide", "https://x.example/g"))
        preferences().apply {
            beaconId = "beacon-1"
            email = "ann@example.com"
            name = "Ann"
            userAttributes = mapOf("plan" to "pro")
            contactFormDraft = draft
            suggestionArticles = articles
            this.config = config
            // The false here is the chat override that the chatEnabled check below expects to
            // switch chat off, although the config enables it.
            beaconConfigOverrides = BeaconConfigOverrides(null, false, null)
        }

        val stored = preferences()
        // Kept so the test can show that logout hands out a new install id.
        val installId = stored.installId
        assertEquals("ann@example.com", stored.email)
        assertEquals(mapOf("plan" to "pro"), stored.userAttributes)
        assertEquals(draft, stored.contactFormDraft)
        assertEquals(articles, stored.suggestionArticles)
        assertEquals(config, stored.config)
        assertTrue(stored.isLoggedIn())
        assertTrue(stored.contactFormOptions.allowAttachments)
        assertFalse("the host's override switches chat off", stored.chatEnabled)

        // logout drops the visitor's name, login and draft but keeps beaconId and config.
        stored.logout()
        assertFalse(stored.isLoggedIn())
        assertEquals("", stored.name)
        assertEquals(emptyPreFilledForm(), stored.contactFormDraft)
        assertEquals("beacon-1", stored.beaconId)
        assertEquals(config, stored.config)
        assertNotEquals(installId, stored.installId)

        // clear empties beaconId, config and suggestions, yet installId is still non-empty
        // afterwards.
        stored.clear()
        assertEquals("", stored.beaconId)
        assertEquals(invalidBeacon(), stored.config)
        assertTrue(stored.installId.isNotEmpty())
        assertEquals(emptyList<SuggestedArticle>(), stored.suggestionArticles)
    }
}
