/*
 * Keeps a phone pad client linked to the relay for as long as the relay holds the connection open.
 * The reader loop runs on the calling coroutine and feeds text to client.handle, while a launched
 * child on the same scope runs client.sendLoop. client.socket is the state they share: it is set
 * as soon as the session opens and cleared on every exit. When the session ends, client.status
 * records why, unless handle has already set a failure.
 */
package io.rennetec.net

import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One connection attempt: open the relay WebSocket, run the sender alongside
 * and hand every incoming text frame to the client. Always cleans up the
 * socket and the peer connection before returning, and any
 * CancellationException is rethrown rather than swallowed.
 */
internal class PhonePadRelaySession(
    private val relayUrl: String,
    private val code: String,
    private val name: String,
    private val client: PhonePadClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Code and name are URL-encoded so spaces, '&' or '=' cannot break the query.
            val url = "$relayUrl?code=${code.encodeURLParameter()}&name=${name.encodeURLParameter()}"
            // The call suspends until the handshake finishes; a failure here falls to the generic
            // catch and reports the service as unreachable.
            val open = client.http.webSocketSession(url)
            // The socket is published before the writer starts, so the sender and anything else
            // reading client.socket can reach the session.
            client.socket = open
            val writer = scope.launch { client.sendLoop() }
            try {
                for (frame in open.incoming) {
                    // Binary and control frames are skipped; only text frames are passed on.
                    if (frame is Frame.Text) client.handle(frame.readText())
                }
            } catch (e: Throwable) {
                // The sender is stopped before rethrowing so it never outlives the reader.
                writer.cancel()
                throw e
            }
            // The relay closed us cleanly: the screen is gone.
            writer.cancel()
            // A failure already set by handle is kept, not overwritten.
            if (client.status !is PhonePadClient.Status.Failed) {
                client.status = PhonePadClient.Status.Failed("The screen closed its party.")
            }
        } catch (e: CancellationException) {
            // Cancellation propagates so the launching job can stop; the finally block still runs
            // first.
            throw e
        } catch (e: Throwable) {
            // Socket dropped or never connected.
            client.status = PhonePadClient.Status.Failed("Couldn't reach the pairing service. Check your connection.")
        } finally {
            // This runs on every exit path, including cancellation, so no peer or stale socket
            // survives.
            client.peer?.close()
            client.socket = null
        }
    }
}
