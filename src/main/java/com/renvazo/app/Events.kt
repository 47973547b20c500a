package com.renvazo.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Telemetry events.

    Each [log] call appends one event to an on-disk queue (SharedPreferences,
    so it survives an app kill). [flush] posts batches to the panel whenever a
    token is available and removes them from the disk only once the panel has
    confirmed receipt. */
object Events {

    /**
     * Oldest events are dropped past this cap, so a long time without a token loses early events
     * rather than growing storage.
     */
    private const val MAX_QUEUE = 500

    private lateinit var app: Context
    private val prefs by lazy {
        app.getSharedPreferences("events", Context.MODE_PRIVATE)
    }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later log or
     * flush.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    fun init(context: Context) {
        // Must run before the first log, because prefs reads app lazily inside the coroutine.
        app = context.applicationContext
    }

    /** Record an event (fire-and-forget) and try to send it to the panel. */
    fun log(type: String, data: Map<String, Any> = emptyMap()) {
        val event = JSONObject()
            .put("type", type)
            .put("ts", System.currentTimeMillis() / 1000)
            .put("data", JSONObject(data))
        scope.launch {
            mutex.withLock {
                load().apply {
                    put(event)
                    while (length() > MAX_QUEUE) remove(0) // drop oldest when over limit
                    save(this)
                }
            }
            flush()
        }
    }

    /** Send up to 100 queued events to the panel; remove them from disk only once delivered. */
    fun flush() {
        // Without a token nothing is sent and the queue stays on disk.
        val token = Access.token ?: return
        scope.launch {
            mutex.withLock {
                val events = load()
                if (events.length() == 0) return@launch
                // Takes the first 100 at most. With 250 queued, indices 0 to 99 are sent and 150
                // are kept.
                val batch = JSONArray((0 until minOf(events.length(), 100)).map { events[it] })
                try {
                    Api.sendEvents(token, batch)
                    // The mutex is held across the send, so no append can shift indices between
                    // load and save.
                    save(JSONArray((batch.length() until events.length()).map { events[it] }))
                } catch (e: Exception) { // not yet sent — will retry
                    Log.i("vpn55", "events not sent yet: ${e.message}")
                }
            }
        }
    }

    private fun load(): JSONArray = JSONArray(prefs.getString("queue", "[]"))
    private fun save(queue: JSONArray) = prefs.edit().putString("queue", queue.toString()).apply()
}
