/*
 * Stand-in for the AmneziaWG library's Config: parses the config text and keeps what the
 * backend stand-in needs, the interface's key pair and each peer's public key and endpoint.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

public final class Config {
    public static final class Peer {
        private final Key publicKey;
        private final String endpoint;

        Peer(Key publicKey, String endpoint) {
            this.publicKey = publicKey;
            this.endpoint = endpoint;
        }

        public Key getPublicKey() {
            return publicKey;
        }

        /** host:port, or null when the peer has none. */
        public String getEndpoint() {
            // A String or null here; the library's Peer.getEndpoint gives an
            // Optional<InetEndpoint>.
            return endpoint;
        }
    }

    private final KeyPair keyPair;
    private final List<Peer> peers;

    private Config(KeyPair keyPair, List<Peer> peers) {
        this.keyPair = keyPair;
        this.peers = Collections.unmodifiableList(peers);
    }

    /**
     * Here Config holds the key pair itself; the library reaches it through
     * getInterface().getKeyPair().
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** Throws IOException on text that is not a config. */
    public static Config parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String section = null;
        Key privateKey = null;
        boolean hasInterface = false;
        List<Peer> peers = new ArrayList<>();
        Key peerKey = null;
        String endpoint = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if ("[Peer]".equals(section)) peers.add(peer(peerKey, endpoint));
                section = line;
                peerKey = null;
                endpoint = null;
                if (section.equals("[Interface]")) hasInterface = true;
                else if (!section.equals("[Peer]")) throw new IOException("unknown section " + section);
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null) throw new IOException("line outside a section: " + line);
            if (eq < 0) throw new IOException("line without '=': " + line);
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            try {
                if (section.equals("[Interface]") && name.equalsIgnoreCase("PrivateKey")) privateKey = Key.fromBase64(value);
                if (section.equals("[Peer]") && name.equalsIgnoreCase("PublicKey")) peerKey = Key.fromBase64(value);
            } catch (IllegalArgumentException e) {
                throw new IOException("bad key for " + name, e);
            }
            // Here other keys, Address and AllowedIPs among them, are skipped unchecked and every
            // failure is an IOException; the library's parse validates each attribute and throws
            // BadConfigException on a bad or unknown one.
            if (section.equals("[Peer]") && name.equalsIgnoreCase("Endpoint")) endpoint = value;
        }
        if ("[Peer]".equals(section)) peers.add(peer(peerKey, endpoint));
        if (!hasInterface) throw new IOException("no [Interface] section");
        if (privateKey == null) throw new IOException("no PrivateKey in [Interface]");
        return new Config(new KeyPair(privateKey), peers);
    }

    private static Peer peer(Key publicKey, String endpoint) throws IOException {
        if (publicKey == null) throw new IOException("[Peer] without PublicKey");
        return new Peer(publicKey, endpoint);
    }
}
