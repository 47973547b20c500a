/*
 * Stand-in for the AmneziaWG library's Key (no registry here serves that library):
 * a 32-byte Curve25519 key and its base64 form.
 */
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("a key has 32 bytes, not " + bytes.length);
        this.bytes = bytes.clone();
    }

    public static Key fromBase64(String base64) {
        // Here a bad key throws IllegalArgumentException; the library's fromBase64 throws its
        // checked KeyFormatException.
        return new Key(Base64.getDecoder().decode(base64.trim()));
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
