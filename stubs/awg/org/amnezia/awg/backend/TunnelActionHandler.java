/* Stand-in for the AmneziaWG library's TunnelActionHandler, which the backend is given. */
package org.amnezia.awg.backend;

public interface TunnelActionHandler {
}
