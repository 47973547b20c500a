package com.renvazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

/** Telemetry, and the rules of its queue. */
@RunWith(AndroidJUnit4::class)
class EventsTest {
    @get:Rule val panel = PanelRule()

    private val received get() = panel.panel.events.map { it.getString("type") }

    private fun queue() =
        JSONArray(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("events", 0).getString("queue", "[]"))

    private fun types() = queue().let { q -> List(q.length()) { q.getJSONObject(it).getString("type") } }

    @Test
    fun eventsWaitOnDiskForATokenThenReachThePanel() {
        Events.log("before_token")
        settle { queue().length() == 1 }
        runBlocking { Access.config() }
        settle { queue().length() == 0 }
        assertEquals(listOf("before_token", "config_request"), received)
    }

    @Test
    fun queueKeepsTheNewest500() {
        repeat(500) { Events.log("e$it") }
        settle { queue().length() == 500 }
        val oldest = types()
        repeat(10) { Events.log("x$it"); settle { types().last() == "x$it" } }
        assertEquals(oldest.drop(10) + List(10) { "x$it" }, types())
    }

    @Test
    fun flushSendsTheOldestInBatchesOf100() {
        repeat(250) { Events.log("e$it") }
        settle { queue().length() == 250 }
        val queued = types()
        runBlocking { Access.config() }
        settle { received.isNotEmpty() && queue().length() == 251 - received.size }
        assertEquals(0, received.size % 100)
        assertEquals(queued.take(received.size), received)
    }

    @Test
    fun failedSendKeepsTheEvents() {
        runBlocking { Access.config() }
        settle { queue().length() == 0 }
        Api.baseUrl = "http://localhost:1"
        Events.log("unsent")
        settle { ShadowLog.getLogsForTag("vpn55").any { it.msg.startsWith("events not sent yet") } }
        assertEquals("unsent", queue().getJSONObject(0).getString("type"))
        assertTrue(received.none { it == "unsent" })
    }
}
