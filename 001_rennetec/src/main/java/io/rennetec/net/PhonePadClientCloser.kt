/*
 * Tears down a phone pad client's network resources as a suspend callback. The session to close is
 * passed in, not read from the client, so the caller decides which session that is.
 */
package io.rennetec.net

import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close

import kotlinx.coroutines.CoroutineScope

/** Closes the socket (if open) and then the HTTP client, ignoring failures of either. */
internal class PhonePadClientCloser(
    private val open: WebSocketSession?,
    private val client: PhonePadClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The session runs on the HTTP client, so it is closed first, and a failure there still
        // lets the client close.
        try { open?.close() } catch (e: Throwable) {}
        try { client.http.close() } catch (e: Throwable) {}
    }
}
