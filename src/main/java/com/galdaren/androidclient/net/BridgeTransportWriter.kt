/*
 * Sends outbound frames through the transport's current socket.
 */
package com.galdaren.androidclient.net

internal suspend fun BridgeTransport.writeFrames(frames: OutboundFrames) {
    // A null socket throws IllegalStateException before anything is written.
    val socket = socket ?: error("connection_lost")
    frames.writeTo(socket)
}
