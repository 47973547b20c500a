/* Stand-in for the AmneziaWG library's AbstractBackend: holds the always-on callback. */
package org.amnezia.awg.backend;

public abstract class AbstractBackend {
    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    static volatile AlwaysOnCallback alwaysOnCallback;

    public static void setAlwaysOnCallback(AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }
}
