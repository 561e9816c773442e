/*
 * Forwards one message from the host to a single phone through the relay socket, addressed by the
 * phone's id.
 */
package io.rennetec.net

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession

import kotlinx.coroutines.CoroutineScope

internal class PhoneRelaySender(
    private val target: WebSocketSession,
    private val phone: PhonePadHost.Phone,
    private val payload: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * For phone id 3 and payload {"t":1}, the frame text is {"to":3,"m":{"t":1}}.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The payload is inserted as raw JSON, so it must already be valid JSON; send failures are
        // swallowed.
        runCatching { target.send(Frame.Text("""{"to":${phone.id},"m":$payload}""")) }
    }
}
