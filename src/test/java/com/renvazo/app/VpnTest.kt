/*
 * Checks Vpn's rules against the test panel, with VPN permission granted before each test. The
 * gate test walks connect through its cases: no session with ads on fails, ads off lets it
 * through, ads back on fails again, and a promo code lets it through. The other two tests stop the
 * panel's handshake answers and let a session expire with ads off.
 */
package com.renvazo.app

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** The rules of Vpn: the gate, the refetch on no handshake, expiry with ads off. */
@RunWith(AndroidJUnit4::class)
class VpnTest {
    @get:Rule val panel = PanelRule()

    @Before
    fun vpnPermission() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun connectNeedsASessionUnlessAdFreeOrAdsOff() = runBlocking {
        assertTrue(runCatching { Vpn.connect() }.exceptionOrNull() is IllegalStateException)
        panel.panel.adOn = false
        Ads.refresh()
        Vpn.connect()
        assertTrue(Vpn.up)
        Vpn.disconnect()
        panel.panel.adOn = true
        Ads.refresh()
        assertTrue(runCatching { Vpn.connect() }.exceptionOrNull() is IllegalStateException)
        assertTrue(Access.applyPromo("WELCOME30"))
        Vpn.connect()
        assertTrue(Vpn.up)
    }

    @Test
    fun noHandshakeRefetchesOnceThenFailsWithTheTunnelDown() = runBlocking {
        panel.panel.handshakes = false
        Vpn.startSession()
        // connect runs on the IO pool so that this loop can keep pushing Robolectric's clock,
        // which moves only when advanced, by one second per 50 ms until connect returns.
        val connect = async(Dispatchers.IO) { runCatching { Vpn.connect() }.exceptionOrNull() }
        while (!connect.isCompleted) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            delay(50)
        }
        assertTrue(connect.await() is NoHandshakeException)
        assertFalse(Vpn.up)
        // Two requests: the first fetch and exactly one refetch after the missing handshake.
        assertEquals(2, panel.panel.configRequests.size)
    }

    @Test
    fun expiryWithAdsOffOnlyClearsTheDeadline() {
        Vpn.startSession()
        runBlocking { Vpn.connect() }
        panel.panel.adOn = false
        // Runs the main looper's tasks due within five minutes, the session's length, so that its
        // deadline passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        settle { Vpn.sessionEnd.value == null }
        assertTrue(Vpn.up)
        assertTrue(panel.panel.events.none { it.getString("type") == "session_expired" })
    }
}
