package com.renvazo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowVpnService

/** Job 1: launch and first config. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val panel = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstConfigIsFetchedAndTheScreenShowsOff() {
        panel.panel.adOn = false
        launch()
        compose.waitForText("Off")
        assertTrue(Access.hasConfig)
        compose.waitUntil(10_000) { panel.panel.events.any { it.getString("type") == "app_start" } }
    }

    @Test
    fun unreachablePanelShowsErrorAndTheToggleRetries() {
        Api.baseUrl = "http://localhost:1"
        launch()
        compose.waitForText("No connection to the server")
        Api.baseUrl = panel.panel.url
        ShadowVpnService.setPrepareResult(null) // VPN permission granted before
        compose.onNodeWithTag("toggle").performClick()
        compose.waitForText("On", exact = true)
        assertTrue(Vpn.up)
    }
}
