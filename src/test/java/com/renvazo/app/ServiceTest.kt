/*
 * Checks TunnelService's notification and the always-on start under Robolectric. The first test
 * connects, builds the service from the intent the app started and reads its single notification.
 * It then replays the notification's Disconnect action and expects the tunnel down, the service
 * stopped and, after destroy, the notification gone. The second test starts the backend's VPN
 * service as the system would and expects a tunnel only once ads are off and Ads has refreshed.
 */
package com.renvazo.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The tunnel notification and the system's always-on start. */
@RunWith(AndroidJUnit4::class)
class ServiceTest {
    @get:Rule val panel = PanelRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The system's always-on start of the backend's VPN service. */
    private fun alwaysOn() {
        // SERVICE_INTERFACE is the action the system starts VPN services with, and starting the
        // backend's service runs the always-on callback if one is set.
        Robolectric.buildService(GoBackend.VpnService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1)
    }

    @Test
    fun notificationMirrorsTheTunnelAndItsActionDisconnects() {
        // With no consent intent to return, VpnService.prepare reports the permission as given;
        // without that, the backend refuses to bring a tunnel up.
        ShadowVpnService.setPrepareResult(null)
        Vpn.startSession()
        runBlocking { Vpn.connect() }
        idle { true }
        // The host starts the service that the app asked for.
        val service = Robolectric.buildService(TunnelService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.single()
        assertEquals("VPN is on", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Time left: 05:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val action = notification.actions.single()
        assertEquals("Disconnect", action.title)
        // The intent saved in the action's PendingIntent goes to the same service as a second
        // start, as a tap on Disconnect would send it.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        settle { !Vpn.up }
        assertEquals(TunnelService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun alwaysOnConnectsOnlyWhenAdFreeOrAdsAreOff() {
        ShadowVpnService.setPrepareResult(null)
        alwaysOn()
        // About a second (20 rounds of 50 ms) lets a connect that must not happen show itself
        // before the check that it did not.
        repeat(20) { idle { true }.also { Thread.sleep(50) } }
        assertFalse(Vpn.up)
        panel.panel.adOn = false
        runBlocking { Ads.refresh() }
        alwaysOn()
        settle { Vpn.up }
    }
}
