/*
 * Stand-in for the AmneziaWG library's KeyPair: a Curve25519 private key and the public key
 * computed from it by the JDK's X25519.
 */
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random private key. */
    public KeyPair() {
        this(new Key(clamp(new SecureRandom().generateSeed(32))));
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = new Key(publicOf(privateKey.getBytes()));
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static byte[] clamp(byte[] key) {
        key[0] &= (byte) 248;
        key[31] = (byte) ((key[31] & 127) | 64);
        return key;
    }

    /** X25519(private, 9): the agreement with the base point is the public key. */
    private static byte[] publicOf(byte[] privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("X25519");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey)));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
