package com.renvazo.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.backend.AbstractBackend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.NoopTunnelActionHandler
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * App-lifetime AmneziaWG tunnel owner + control API. Connecting needs a live ad session
 * unless the device is ad-free or ads are off; the tunnel drops when the session ends.
 */
object Vpn : Tunnel {
    val up: Boolean get() = _state.value == Tunnel.State.UP

    fun init(context: Context) {
        app = context.applicationContext
        backend = GoBackend(app, NoopTunnelActionHandler())
        // Device-level always-on reconnects via this callback; it is ignored unless the
        // device is ad-free or ads are off.
        AbstractBackend.setAlwaysOnCallback {
            // This is the same gate as connect() but without the session deadline.
            if (!Access.isAdFree && Ads.enabled.value) {
                Log.i(TAG, "always-on start ignored: no ad session")
                return@setAlwaysOnCallback
            }
            scope.launch {
                try {
                    connect()
                } catch (e: Exception) {
                    Log.w(TAG, "always-on connect failed", e)
                }
            }
        }
        // Foreground service mirrors the tunnel state.
        scope.launch {
            state.collect { TunnelService.update(app, it == Tunnel.State.UP) }
        }
    }

    /** Starts the shared session countdown. */
    fun startSession() {
        // A session lasts FREE_SECONDS (300 s, 5 minutes) of elapsedRealtime.
        val end = SystemClock.elapsedRealtime() + BuildConfig.FREE_SECONDS * 1000L
        _sessionEnd.value = end
        // Cancelling the previous countdown keeps only one expiry job per session.
        expiryJob?.cancel()
        expiryJob = scope.launch {
            // A deadline already passed gives a negative delay, which returns at once.
            delay(end - SystemClock.elapsedRealtime())
            // When Ads.refresh() returns false, only the deadline is cleared; no expiry is logged
            // and the tunnel is not touched.
            if (!Ads.refresh()) {
                _sessionEnd.value = null
                return@launch
            }
            Events.log("session_expired", mapOf("vpn_up" to up))
            endSession()
        }
    }

    fun endSession() {
        expiryJob?.cancel()
        _sessionEnd.value = null
        if (up) disconnectAsync()
    }

    /** Connect through the fetched config; refetches once if no handshake arrives. */
    suspend fun connect() {
        // Throws IllegalStateException unless a session is live, the device is ad-free, or ads are
        // off.
        check(_sessionEnd.value != null || Access.isAdFree || !Ads.enabled.value) { "no ad session" }
        Events.log("connect")
        try {
            bringUp(Access.config())
            if (!awaitHandshake()) {
                Events.log("no_handshake")
                // The second attempt waits another full timeout, so connect can take about 20 s.
                bringUp(Access.refetch())     // retry with a freshly fetched config
                if (!awaitHandshake()) throw NoHandshakeException()
            }
        } catch (e: Exception) {
            // On failure a tunnel left up is taken down before the error is logged, and the
            // exception is always rethrown.
            if (!up) Events.log("error", mapOf("where" to "connect", "error" to e.toString().take(200)))
            else {
                disconnect()
                Events.log("error", mapOf("where" to "connect", "error" to e.toString().take(200)))
            }
            throw e
        }
        Access.markConnected()
        Events.log("connected")
    }

    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            _state.value = backend.setState(this@Vpn, Tunnel.State.DOWN, null)
        }
        Events.log("disconnect")
    }

    fun disconnectAsync() {
        scope.launch {
            try {
                disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "disconnect failed", e)
            }
        }
    }

    private suspend fun bringUp(config: Config) {
        withContext(Dispatchers.IO) {
            _state.value = backend.setState(this@Vpn, Tunnel.State.UP, config)
        }
    }

    /** Poll until any peer reports a handshake or time out. */
    private suspend fun awaitHandshake(): Boolean {
        return withContext(Dispatchers.IO) {
            // A 10 s timeout with 300 ms polls gives about 34 statistics reads.
            val deadline = SystemClock.elapsedRealtime() + HANDSHAKE_TIMEOUT_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                val stats = backend.getStatistics(this@Vpn)
                // A missing peer entry counts as no handshake.
                if (stats.peers().any { (stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L) > 0L }) return@withContext true
                delay(300)
            }
            false
        }
    }

    private const val TAG = "vpn55"
    private lateinit var app: Context
    private lateinit var backend: GoBackend
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var expiryJob: Job? = null

    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()

    /** Shared SystemClock.elapsedRealtime() deadline of the current session, null when there is none. */
    private val _sessionEnd = MutableStateFlow<Long?>(null)
    val sessionEnd: StateFlow<Long?> = _sessionEnd.asStateFlow()

    override fun getName() = "67Vpn"
    /**
     * Backend-driven state changes reach the same flow as setState results.
     */
    override fun onStateChange(newState: Tunnel.State) { _state.value = newState }
    override fun isMetered() = false
    override fun isIpv4ResolutionPreferred() = true

    private const val HANDSHAKE_TIMEOUT_MS = 10_000L
}
