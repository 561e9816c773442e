/*
 * Shuts down a Photon game connection in a fixed order. First comes an optional leave message to
 * the authority and a room exit. Then the client is disconnected and closed and the packet channel
 * is shut. Finally ready is failed. The connection's leaving and joined flags decide whether the
 * leave step runs, and the Boolean result tells whether this call was the one that completed
 * ready.
 */
package io.rennetec.net

import dev.melrenex.realtime.PhotonEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class PhotonConnectionTeardown(
    private val connection: PhotonGameConnection,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The leave message and room exit are only attempted when a room was joined; any failure
        // there is swallowed so teardown still runs.
        if (connection.leaving && connection.joined) {
            runCatching {
                // The leave envelope is sent to the allocation's authority actor before leaveRoom
                // is called, so it goes out while the client is still in the room.
                connection.client.send(
                    PhotonGameProtocol.CLIENT,
                    Codec.encode(ClientEnvelope(leave = true)),
                    true,
                    connection.allocation.authorityActor,
                )
                connection.client.leaveRoom(false)
                // Keep servicing the client until the room reports that we left.
                withTimeoutOrNull(1500L) {
                    // Polls the client every 5 ms for up to 1.5 seconds, stopping early once a
                    // Left event is seen.
                    while (connection.client.service().none { it is PhotonEvent.Left }) {
                        delay(5L)
                    }
                }
            }
        }
        // Teardown always runs, so readiness waiters get a failure instead of hanging.
        connection.client.disconnect()
        connection.client.close()
        // Closing packets lets code reading that channel finish once it has drained what is left.
        connection.packets.close()
        // Returns false when ready had already completed, so an established connection keeps its
        // result.
        return connection.ready.completeExceptionally(IllegalStateException("Connection closed"))
    }
}
