package com.renvazo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Launch and first config, the notification permission, closing. */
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

    @Test
    fun notificationPermissionIsAskedWhileMissing() {
        launch().onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test
    fun closingTheAppEndsTheSessionOnlyWithTheTunnelDown() {
        Vpn.startSession()
        launch().close()
        assertNull(Vpn.sessionEnd.value)
        ShadowVpnService.setPrepareResult(null)
        Vpn.startSession()
        runBlocking { Vpn.connect() }
        launch().close()
        assertNotNull(Vpn.sessionEnd.value)
    }
}
