/* Stand-in for the AmneziaWG library's BackendException, with the reasons the stand-in throws. */
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
    public enum Reason { VPN_NOT_AUTHORIZED, TUNNEL_MISSING_CONFIG }

    private final Reason reason;

    public BackendException(Reason reason) {
        // Here the message is the reason's name; the library's constructor sets no message.
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
