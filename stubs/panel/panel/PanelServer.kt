/*
 * Stand-in for the panel server, which can't be had here. It runs on a loopback port for the
 * launcher and the tests: issues configs and tokens, registers the devices' public keys as peers
 * and answers their UDP handshakes, applies promo codes (data/promo-codes.txt), takes telemetry
 * and serves the ad (data/ad.properties and its file).
 */
package panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

class PanelServer : AutoCloseable {
    /** One app install, as the panel knows it. */
    private class Install(val address: Int) {
        val token: String = SecureRandom().generateSeed(16).joinToString("") { "%02x".format(it) }
        var adFreeUntil = 0L
        var orderConfig: String? = null
    }

    private val data = File("stubs/panel/data")
    private val loopback = InetAddress.getLoopbackAddress()
    private val udp = DatagramSocket(InetSocketAddress(loopback, 0))
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val serverKeys = KeyPair()
    private val installs = ConcurrentHashMap<String, Install>()
    private val tokens = ConcurrentHashMap<String, Install>()
    private val peers = ConcurrentHashMap.newKeySet<String>()
    private val ad = Properties().apply { File(data, "ad.properties").inputStream().use { load(it) } }

    /** Config requests received, oldest first. */
    val configRequests = CopyOnWriteArrayList<JSONObject>()

    /** Telemetry events received, oldest first. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** Whether an ad is set; GET /api/v1/ad answers 404 while it is not. */
    @Volatile var adOn = true

    /** How long, in days, a stored config may stay idle before the app fetches it again. */
    @Volatile var peerTtlDays = 7

    /** Whether the handshake port answers; off, it is a server that has lost the devices' peers. */
    @Volatile var handshakes = true

    /** The address to point the app at. */
    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    init {
        http.createContext("/api/v1/config") { answer(it, config(JSONObject(body(it)))) }
        http.createContext("/api/v1/promo") { answer(it, promo(it)) }
        http.createContext("/api/v1/events") { answer(it, events(it)) }
        http.createContext("/api/v1/ad") {
            val info = JSONObject().put("id", ad.getProperty("id")).put("url", "/ads/" + ad.getProperty("file"))
                .put("close_after", ad.getProperty("close_after").toInt())
            answer(it, if (adOn) info else 404)
        }
        http.createContext("/ads/") { adFile(it) }
        http.start()
        thread(isDaemon = true, name = "panel-handshakes") { answerHandshakes() }
    }

    override fun close() {
        http.stop(0)
        udp.close()
    }

    private fun config(request: JSONObject): JSONObject {
        configRequests.add(request)
        val install = installs.computeIfAbsent(request.getString("install_id")) {
            Install(installs.size + 2).also { tokens[it.token] = it }
        }
        peers.add(request.getString("public_key"))
        val config = "[Interface]\nAddress = 10.8.0.${install.address}/32\nDNS = 10.8.0.1\n\n" + peerSection()
        return JSONObject().put("token", install.token).put("config", config).put("peer_ttl_days", peerTtlDays)
            .put("ad_free_until", install.adFreeUntil).put("order_config", install.orderConfig)
    }

    /** 401 for an unknown token, 404 for an unknown code; else the install's ad-free time grows. */
    private fun promo(exchange: HttpExchange): Any {
        val install = tokens[bearer(exchange)] ?: return 401
        val code = JSONObject(body(exchange)).getString("code")
        val fields = File(data, "promo-codes.txt").readLines().filterNot { it.startsWith("#") }
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 2 && it[0].equals(code, ignoreCase = true) } ?: return 404
        install.adFreeUntil = maxOf(System.currentTimeMillis() / 1000, install.adFreeUntil) + fields[1].toLong() * 86_400
        if (fields.getOrNull(2) == "order") install.orderConfig = orderConfig(install)
        return JSONObject().put("ad_free_until", install.adFreeUntil).put("order_config", install.orderConfig)
    }

    /** An order's own full config: a key pair made here, its public key a peer like the devices'. */
    private fun orderConfig(install: Install): String {
        val order = KeyPair()
        peers.add(order.publicKey.toBase64())
        return "[Interface]\nPrivateKey = ${order.privateKey.toBase64()}\nAddress = 10.9.0.${install.address}/32\n\n" + peerSection()
    }

    private fun peerSection() =
        "[Peer]\nPublicKey = ${serverKeys.publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\n" +
            "Endpoint = ${udp.localAddress.hostAddress}:${udp.localPort}\n"

    private fun events(exchange: HttpExchange): Any {
        if (!tokens.containsKey(bearer(exchange))) return 401
        val batch = JSONObject(body(exchange)).getJSONArray("events")
        for (i in 0 until batch.length()) {
            events.add(batch.getJSONObject(i))
            println("panel: event ${batch.getJSONObject(i)}")
        }
        return JSONObject().put("received", batch.length())
    }

    private fun adFile(exchange: HttpExchange) {
        val found = adOn && exchange.requestURI.path == "/ads/" + ad.getProperty("file")
        val bytes = if (found) File(data, ad.getProperty("file")).readBytes() else ByteArray(0)
        exchange.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    /** Answers a handshake with the server's public key, only for keys that it issued a config to. */
    private fun answerHandshakes() {
        val ours = serverKeys.publicKey.toBase64().toByteArray()
        while (!udp.isClosed) {
            try {
                val packet = DatagramPacket(ByteArray(64), 64)
                udp.receive(packet)
                if (handshakes && String(packet.data, 0, packet.length) in peers) udp.send(DatagramPacket(ours, ours.size, packet.socketAddress))
            } catch (e: Exception) {
                // closed
            }
        }
    }

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().decodeToString()

    /** A JSON object answers 200, a number is the status. */
    private fun answer(exchange: HttpExchange, result: Any) {
        val bytes = (result as? JSONObject)?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(result as? Int ?: 200, if (result is Int) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }
}
