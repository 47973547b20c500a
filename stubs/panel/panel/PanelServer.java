/*
 * Stand-in for the panel server, which can't be had here. It runs on a loopback port for the
 * launcher and the tests: issues configs and tokens, registers the devices' public keys as peers
 * and answers their UDP handshakes, applies promo codes (data/promo-codes.txt), takes telemetry
 * and serves the ad (data/ad.properties and its file).
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer implements AutoCloseable {
    /** One app install, as the panel knows it. */
    static final class Install {
        final String token = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
        final int address;
        long adFreeUntil;
        String orderConfig;

        Install(int address) {
            this.address = address;
        }
    }

    private static final Path DATA = Paths.get("stubs/panel/data");

    private final HttpServer http;
    private final DatagramSocket udp;
    private final KeyPair serverKeys = new KeyPair();
    private final Map<String, Install> installs = new ConcurrentHashMap<>();
    private final Map<String, Install> tokens = new ConcurrentHashMap<>();
    private final Set<String> peers = ConcurrentHashMap.newKeySet();
    private final Properties ad = new Properties();
    /** Telemetry events received, oldest first. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Whether an ad is set; GET /api/v1/ad answers 404 while it is not. */
    public volatile boolean adOn = true;

    public PanelServer() throws IOException {
        try (var in = Files.newInputStream(DATA.resolve("ad.properties"))) {
            ad.load(in);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/v1/config", e -> answer(e, config(new JSONObject(body(e)))));
        http.createContext("/api/v1/promo", e -> answer(e, promo(e)));
        http.createContext("/api/v1/events", e -> answer(e, events(e)));
        http.createContext("/api/v1/ad", e -> answer(e, adOn ? new JSONObject().put("id", ad.getProperty("id"))
                .put("url", "/ads/" + ad.getProperty("file")).put("close_after", Integer.parseInt(ad.getProperty("close_after"))) : null));
        http.createContext("/ads/", this::adFile);
        http.start();
        Thread handshakes = new Thread(this::handshakes, "panel-handshakes");
        handshakes.setDaemon(true);
        handshakes.start();
    }

    /** The address to point the app at. */
    public String url() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        udp.close();
    }

    private JSONObject config(JSONObject request) {
        Install install = installs.computeIfAbsent(request.getString("install_id"), id -> {
            Install created = new Install(installs.size() + 2);
            tokens.put(created.token, created);
            return created;
        });
        peers.add(request.getString("public_key"));
        String config = "[Interface]\nAddress = 10.8.0." + install.address + "/32\nDNS = 10.8.0.1\n\n" + peerSection();
        JSONObject answer = new JSONObject().put("token", install.token).put("config", config)
                .put("peer_ttl_days", 7).put("ad_free_until", install.adFreeUntil);
        return install.orderConfig == null ? answer : answer.put("order_config", install.orderConfig);
    }

    /** 401 for an unknown token, 404 for an unknown code; else the install's ad-free time grows. */
    private Object promo(HttpExchange exchange) throws IOException {
        Install install = tokens.get(bearer(exchange));
        if (install == null) return 401;
        String code = new JSONObject(body(exchange)).getString("code");
        for (String line : Files.readAllLines(DATA.resolve("promo-codes.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (line.startsWith("#") || fields.length < 2 || !fields[0].equalsIgnoreCase(code)) continue;
            long now = System.currentTimeMillis() / 1000;
            install.adFreeUntil = Math.max(now, install.adFreeUntil) + Long.parseLong(fields[1]) * 86_400;
            if (fields.length > 2 && fields[2].equals("order")) install.orderConfig = orderConfig(install);
            JSONObject answer = new JSONObject().put("ad_free_until", install.adFreeUntil);
            return install.orderConfig == null ? answer : answer.put("order_config", install.orderConfig);
        }
        return 404;
    }

    /** An order's own full config: a key pair made here, its public key a peer like the devices'. */
    private String orderConfig(Install install) {
        KeyPair order = new KeyPair();
        peers.add(order.getPublicKey().toBase64());
        return "[Interface]\nPrivateKey = " + order.getPrivateKey().toBase64() + "\nAddress = 10.9.0." + install.address
                + "/32\nDNS = 10.8.0.1\n\n" + peerSection();
    }

    private String peerSection() {
        return "[Peer]\nPublicKey = " + serverKeys.getPublicKey().toBase64() + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = "
                + udp.getLocalAddress().getHostAddress() + ":" + udp.getLocalPort() + "\n";
    }

    private Object events(HttpExchange exchange) throws IOException {
        if (!tokens.containsKey(bearer(exchange))) return 401;
        JSONArray batch = new JSONObject(body(exchange)).getJSONArray("events");
        for (int i = 0; i < batch.length(); i++) {
            events.add(batch.getJSONObject(i));
            System.out.println("panel: event " + batch.getJSONObject(i));
        }
        return new JSONObject().put("received", batch.length());
    }

    private void adFile(HttpExchange exchange) throws IOException {
        Path file = DATA.resolve(ad.getProperty("file"));
        boolean found = adOn && exchange.getRequestURI().getPath().equals("/ads/" + ad.getProperty("file"));
        byte[] bytes = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Answers a handshake with the server's public key, only for keys that it issued a config to. */
    private void handshakes() {
        byte[] buffer = new byte[64];
        byte[] ours = serverKeys.getPublicKey().toBase64().getBytes(StandardCharsets.US_ASCII);
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (peers.contains(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII))) {
                    udp.send(new DatagramPacket(ours, ours.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("^Bearer ", "");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A JSON object answers 200, a number is the status, null is 404. */
    private static void answer(HttpExchange exchange, Object result) throws IOException {
        int status = result instanceof Integer ? (Integer) result : result == null ? 404 : 200;
        byte[] bytes = status == 200 ? result.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
