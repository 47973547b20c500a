/*
 * Checks three small rules under Robolectric: DeviceId keeps a well-formed stored id and replaces
 * a malformed one with a new 64-character id, which it also writes back to device_id in filesDir;
 * describe() gives each kind of failure its own sentence; formatDuration renders milliseconds as
 * clock text. freshDeviceId writes the file, then clears DeviceId's static cached field by
 * reflection, so that each get reads the file and not an earlier result.
 */
package com.renvazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import org.amnezia.awg.backend.BackendException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

/** DeviceId, describe() and formatDuration. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun freshDeviceId(stored: String): String {
        File(app.filesDir, "device_id").writeText(stored)
        DeviceId::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        return DeviceId.get(app)
    }

    @Test
    fun storedDeviceIdIsReusedAndAMalformedOneReplaced() {
        val id = "0123456789abcdef".repeat(4)
        assertEquals(id, freshDeviceId(id))
        val fresh = freshDeviceId("XYZ")
        assertNotEquals("XYZ", fresh)
        assertEquals(fresh, File(app.filesDir, "device_id").readText())
        assertEquals(64, fresh.length)
    }

    @Test
    fun describeNamesEachKindOfFailure() {
        assertEquals("The server returned an error", ApiException(500).describe(app))
        assertEquals("No connection to the server", IOException("reset").describe(app))
        assertEquals("The server did not answer", NoHandshakeException().describe(app))
        assertEquals("VPN permission was not granted", BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED).describe(app))
        // Any other backend reason shows its name after "VPN error:", and an exception with no
        // sentence of its own shows its message the same way.
        assertEquals("VPN error: TUNNEL_MISSING_CONFIG", BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG).describe(app))
        assertEquals("VPN error: no ad session", IllegalStateException("no ad session").describe(app))
    }

    @Test
    fun durationsReadAsHoursMinutesSeconds() {
        // 3_725_000 ms is 3,725 s, which is 1 h 2 min 5 s; under an hour the hour part is dropped
        // (125 s gives 02:05), and a negative time reads as 00:00.
        assertEquals("1:02:05", formatDuration(3_725_000))
        assertEquals("02:05", formatDuration(125_000))
        assertEquals("00:00", formatDuration(-5_000))
    }
}
