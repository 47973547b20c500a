/* Stand-in for the AmneziaWG library's Tunnel: what the app hands the backend. */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);

    boolean isMetered();

    boolean isIpv4ResolutionPreferred();
}
