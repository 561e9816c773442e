/*
 * Shuts down the pad host's network side: its relay WebSocket session, when one is given, and then
 * the host's HTTP client.
 */
package io.rennetec.net

import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close

import kotlinx.coroutines.CoroutineScope

internal class PhonePadHostCloser(
    private val open: WebSocketSession?,
    private val host: PhonePadHost,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each close is wrapped on its own, so a failing socket close still lets the HTTP client
     * close; a null session is skipped.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching catches every Throwable, cancellation included, so neither step can stop the
        // other.
        runCatching { open?.close() }
        runCatching { host.http.close() }
    }
}
