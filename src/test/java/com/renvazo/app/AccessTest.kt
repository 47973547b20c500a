package com.renvazo.app

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import panel.PanelServer

/** The rules of Access, and the APK pairing code. */
@RunWith(AndroidJUnit4::class)
class AccessTest {
    @get:Rule val panel = PanelRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val requests get() = panel.panel.configRequests

    /** An APK whose signing block holds [value] under the pairing id, its pair [size] as given. */
    private fun apk(value: String?, size: Long = 4L + (value?.length ?: 0)): Context {
        val pairs = if (value == null) ByteArray(0) else
            ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN).putLong(size).putInt(0x76706e35).put(value.toByteArray()).array()
        val blockSize = pairs.size + 24L
        val file = File.createTempFile("app", ".apk")
        file.writeBytes(
            ByteBuffer.allocate(8 + pairs.size + 24 + 22).order(ByteOrder.LITTLE_ENDIAN).putLong(blockSize).put(pairs)
                .putLong(blockSize).put("APK Sig Block 42".toByteArray())
                .putInt(0x06054b50).putLong(0).putInt(0).putInt(8 + pairs.size + 24).putShort(0).array(),
        )
        return object : ContextWrapper(app) {
            override fun getPackageCodePath() = file.path
            override fun getApplicationContext() = this
        }
    }

    @Test
    fun apkCodeIsReadFromTheSigningBlock() {
        assertEquals("abc", ApkCode.read(apk("abc")))
        assertNull(ApkCode.read(apk(null)))
        assertNull(ApkCode.read(apk("abc", size = 1L shl 40)))
        assertNull(ApkCode.read(app)) // an APK without a signing block
    }

    @Test
    fun newApkCodeAtLaunchFetchesTheConfigAgain() {
        runBlocking { Access.config() }
        Access.init(apk("vpn-42"))
        launch()
        compose.waitUntil(20_000) { idle { requests.size == 2 } }
        assertEquals("vpn-42", requests[1].getString("apk_code"))
    }

    @Test
    fun storedConfigIsReusedUntilStaleWithTheSameKey() = runBlocking {
        val key = Access.config().keyPair.publicKey
        assertEquals(key, Access.config().keyPair.publicKey)
        assertEquals(1, requests.size)
        panel.panel.peerTtlDays = 0
        Access.refetch()
        Thread.sleep(5)
        assertEquals(key, Access.config().keyPair.publicKey)
        assertEquals(3, requests.size)
        assertTrue(requests.all { it.getString("public_key") == key.toBase64() })
    }

    @Test
    fun orderConfigOnlyWhileAdFreeAndAdFreeOnlyMovesForward() = runBlocking {
        assertTrue(Access.applyPromo(" ORDER0 ")) // fetches the token first
        assertEquals(1, requests.size)
        val device = Access.config().keyPair.publicKey
        assertEquals(requests[0].getString("public_key"), device.toBase64()) // not ad-free: no order config
        assertTrue(Access.applyPromo("ORDER90"))
        assertNotEquals(device, Access.config().keyPair.publicKey)
        val until = Access.adFreeUntilMs
        PanelServer().use { // a panel that knows no ad-free time and no order
            Api.baseUrl = it.url
            Access.refetch()
        }
        assertEquals(until, Access.adFreeUntilMs)
        assertEquals(device, Access.config().keyPair.publicKey)
    }
}
