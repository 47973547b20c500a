/*
 * UI tests of the settings sheet, driven through Compose's test rule over a launched MainActivity.
 * openSettings waits for the main screen's exact "Off" label, opens the sheet and waits for its
 * version line. applyPromo types into the sheet's only text field and presses Apply. The promo
 * tests read the resulting dialog and Access.isAdFree; the last test reads the intents that
 * Support and Privacy policy start and the hint behind Background work.
 */
package com.renvazo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The settings sheet, its promo code and its other items. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val panel = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun openSettings(): ActivityScenario<MainActivity> {
        // Started before launch so that the main screen, not the ad screen, is what opens.
        Vpn.startSession()
        val scenario = launch()
        // exact = true keeps "Off" from matching longer text that merely contains it.
        compose.waitForText("Off", exact = true)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("Version 0.14")
        return scenario
    }

    private fun applyPromo(code: String) {
        openSettings()
        compose.onNodeWithText("Promo code").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Apply").performClick()
    }

    @Test
    fun goodCodeMakesTheDeviceAdFree() {
        // The code is lowercase here and uppercase in VpnTest; both work because the panel matches
        // codes ignoring case.
        applyPromo("welcome30")
        compose.waitForText("Promo code applied")
        compose.onNodeWithText("Got it").performClick()
        compose.waitForText("Ad-free until")
        assertTrue(Access.isAdFree)
        Vpn.endSession() // no session, yet the ad screen stays away
        compose.waitForText("Ad-free until")
    }

    @Test
    fun unknownCodeIsRefused() {
        applyPromo("nope")
        compose.waitForText("Unknown promo code")
        assertFalse(Access.isAdFree)
    }

    @Test
    fun emptyCodeIsRefusedByThePanel() {
        // An empty code is sent as it is, and the panel's refusal shows the same message as an
        // unknown code.
        applyPromo("")
        compose.waitForText("Unknown promo code")
    }

    @Test
    fun otherItemsOpenTheHintTheBotAndThePrivacyPage() {
        val scenario = openSettings()
        compose.onNodeWithText("Support").performClick()
        assertEquals("https://t.me/example_bot", scenario.nextStarted()?.dataString)
        compose.onNodeWithText("Privacy policy").performClick()
        assertEquals(panel.panel.url + "/privacy", scenario.nextStarted()?.dataString)
        compose.onNodeWithText("Background work").performClick()
        compose.waitForText("To keep the VPN on")
    }
}
