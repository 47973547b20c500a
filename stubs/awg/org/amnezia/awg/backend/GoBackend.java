/*
 * Stand-in for the AmneziaWG library's GoBackend. The tunnel device is not rebuilt (no TUN, no
 * packets): while a tunnel is UP, it sends the interface's public key in a UDP datagram to each
 * peer's Endpoint and records that peer's handshake when the peer answers with its own public key.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.amnezia.awg.config.Config;

public final class GoBackend extends AbstractBackend {
    private final Context context;
    private volatile Statistics statistics = new Statistics();
    private volatile Thread handshakes;

    public GoBackend(Context context, TunnelActionHandler handler) {
        this.context = context.getApplicationContext();
    }

    /**
     * Here TOGGLE counts as DOWN and tunnel.onStateChange is never called; the library's setState
     * flips the current state on TOGGLE and reports the result to the tunnel.
     */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws BackendException {
        if (handshakes != null) handshakes.interrupt();
        handshakes = null;
        statistics = new Statistics();
        if (state != Tunnel.State.UP) return Tunnel.State.DOWN;
        if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
        if (android.net.VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        Statistics stats = statistics;
        handshakes = new Thread(() -> handshake(config, stats), "awg-handshake");
        handshakes.setDaemon(true);
        handshakes.start();
        return Tunnel.State.UP;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        // The tunnel argument is ignored here, unlike the library, which gives empty statistics
        // for any tunnel but the running one.
        return statistics;
    }

    /** Until interrupted, tries each peer without a handshake about once a second. */
    private static void handshake(Config config, Statistics stats) {
        byte[] ours = config.getKeyPair().getPublicKey().toBase64().getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1_000);
            while (!Thread.currentThread().isInterrupted()) {
                for (Config.Peer peer : config.getPeers()) {
                    String endpoint = peer.getEndpoint();
                    if (endpoint == null || stats.peers.containsKey(peer.getPublicKey())) continue;
                    int colon = endpoint.lastIndexOf(':');
                    InetSocketAddress address = new InetSocketAddress(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
                    socket.send(new DatagramPacket(ours, ours.length, address));
                    DatagramPacket answer = new DatagramPacket(new byte[64], 64);
                    try {
                        socket.receive(answer);
                    } catch (java.net.SocketTimeoutException e) {
                        continue;
                    }
                    String key = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
                    if (key.equals(peer.getPublicKey().toBase64())) {
                        stats.peers.put(peer.getPublicKey(), new Statistics.PeerStats(System.currentTimeMillis()));
                    }
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            // The tunnel changed state.
        } catch (Exception e) {
            android.util.Log.w("awg-stub", "handshake stopped: " + e);
        }
    }

    /** The backend's VPN service. Only the system starts it, for always-on; it calls the callback. */
    public static final class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Here every start runs the callback and stops the service; the library runs the
            // callback only for starts from outside the app's package.
            AlwaysOnCallback callback = alwaysOnCallback;
            if (callback != null) callback.alwaysOnTriggered();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }
}
