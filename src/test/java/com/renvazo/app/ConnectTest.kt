package com.renvazo.app

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Connect, disconnect, session expiry, the background hint. */
@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule val panel = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    /** A live session, the main screen, and a tap on the toggle; [granted]: the system's answer. */
    private fun tapToConnect(granted: Boolean): ActivityScenario<MainActivity> {
        Vpn.startSession()
        val scenario = launch()
        compose.waitForText("Off", exact = true)
        compose.onNodeWithTag("toggle").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            if (granted) ShadowVpnService.setPrepareResult(null)
            shadowOf(it).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        return scenario
    }

    @Test
    fun grantedPermissionConnects() {
        tapToConnect(granted = true)
        compose.waitForText("On", exact = true)
        assertTrue(Vpn.up)
        compose.waitUntil { idle { panel.panel.events.any { it.getString("type") == "connected" } } }
    }

    @Test
    fun deniedPermissionShowsThePermissionError() {
        tapToConnect(granted = false)
        compose.waitForText("VPN permission was not granted")
        assertFalse(Vpn.up)
    }

    @Test
    fun toggleOnDisconnects() {
        tapToConnect(granted = true)
        compose.waitForText("On", exact = true)
        compose.onNodeWithTag("toggle").performClick()
        compose.waitForText("Off", exact = true)
        assertFalse(Vpn.up)
    }

    @Test
    fun firstConnectionAsksOnceForBatteryAndShowsTheBackgroundHint() {
        val scenario = tapToConnect(granted = true)
        compose.waitForText("To keep the VPN on")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, scenario.nextStarted()?.action)
        compose.onNodeWithText("App settings").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, scenario.nextStarted()?.action)
        runBlocking { // the tunnel comes up a second time
            disconnectVpn()
            Vpn.connect()
        }
        compose.waitForText("On", exact = true)
        assertEquals(null, scenario.nextStarted()?.action)
        assertTrue(compose.onAllNodesWithText("To keep the VPN on", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sessionExpiryDropsTheTunnelAndBringsTheAdBack() {
        tapToConnect(granted = true)
        compose.waitForText("On", exact = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        compose.waitUntil(20_000) { idle { !Vpn.up && Vpn.sessionEnd.value == null } }
        compose.waitForText("Ad", exact = true)
        compose.waitUntil { idle { panel.panel.events.any { it.getString("type") == "session_expired" } } }
    }
}
