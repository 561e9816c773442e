/*
 * Picks a game transport by URL scheme and hides both behind GameConnection, which receives byte
 * arrays on a channel.
 */
package io.rennetec.net

import kotlinx.coroutines.channels.ReceiveChannel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope

interface GameConnection {
    val incoming: ReceiveChannel<ByteArray>
    suspend fun send(bytes: ByteArray, reliable: Boolean = true)
    fun requestLeave()
    suspend fun close()
}

/** HTTP(S) endpoints open a Photon connection; WS(S) endpoints use a WebSocket that sends the hello first. */
suspend fun openGameConnection(
    http: HttpClient,
    url: String,
    hello: ClientHello,
    scope: CoroutineScope,
): GameConnection =
    when {
        // Scheme checks are case-sensitive, so an uppercase scheme falls through to the exception.
        url.startsWith("https://") || url.startsWith("http://") ->
            PhotonGameConnection.open(http, url, hello, scope)
        url.startsWith("wss://") || url.startsWith("ws://") -> {
            val socket = http.webSocketSession(url)
            // The encoded hello is sent as one final binary frame before LegacyGameConnection is
            // built, so it precedes anything that connection sends.
            socket.send(Frame.Binary(true, Codec.encode(ClientEnvelope(hello = hello))))
            LegacyGameConnection(socket, scope)
        }
        else -> throw IllegalArgumentException("Unsupported multiplayer endpoint")
    }
