/* Stand-in for the AmneziaWG library's Statistics: each peer's latest handshake. */
package org.amnezia.awg.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.amnezia.awg.crypto.Key;

public final class Statistics {
    public static final class PeerStats {
        private final long latestHandshakeEpochMillis;

        PeerStats(long latestHandshakeEpochMillis) {
            this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
        }

        public long latestHandshakeEpochMillis() {
            return latestHandshakeEpochMillis;
        }
    }

    final Map<Key, PeerStats> peers = new ConcurrentHashMap<>();

    public Key[] peers() {
        return peers.keySet().toArray(new Key[0]);
    }

    public PeerStats peer(Key key) {
        // Here this is null before the peer's first handshake; the library lists every configured
        // peer, with zero before a handshake.
        return peers.get(key);
    }
}
