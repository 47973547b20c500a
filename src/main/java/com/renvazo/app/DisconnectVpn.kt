package com.renvazo.app

/** Takes the tunnel down; used by the main screen. */
internal suspend fun disconnectVpn() {
    // No catch here, so a failure from Vpn.disconnect reaches the caller.
    Vpn.disconnect()
}
