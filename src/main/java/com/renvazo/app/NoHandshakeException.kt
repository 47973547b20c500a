package com.renvazo.app

/** The server has not completed the handshake. */
class NoHandshakeException : Exception("no handshake")
