/* Stand-in for the AmneziaWG library's NoopTunnelActionHandler. */
package org.amnezia.awg.backend;

public final class NoopTunnelActionHandler implements TunnelActionHandler {
}
