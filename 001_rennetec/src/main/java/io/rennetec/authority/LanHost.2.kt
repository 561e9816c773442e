/*
 * Holds the state for hosting one match through a websocket relay: a Ktor client with the
 * WebSockets plugin, a socket that starts as null, a status flow, a deferred for the room code,
 * and per-guest byte channels keyed by Int behind a mutex.
 */
package io.rennetec.authority

import io.rennetec.settings.MatchConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.HashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.ktor.websocket.Frame
import java.util.concurrent.CancellationException

class LanHost(
    private val hostName: String,
    private val baseConfig: MatchConfig,
    private val relayUrl: String,
) {
    sealed interface Status {
        data object Connecting : Status
        data class Open(val code: String) : Status
        data class Failed(val message: String) : Status
    }

    /**
     * Starts as Connecting; Open holds a code string and Failed holds a message.
     */
    private val _status = MutableStateFlow<Status>(Status.Connecting)

    private val http = HttpClient { install(WebSockets) }
    private var socket: WebSocketSession? = null

    /** Completed exceptionally when hosting fails. */
    val code = CompletableDeferred<String>()
    private var room: MatchRoom? = null
    private val guests = HashMap<Int, Channel<ByteArray>>()
    /**
     * HashMap has no synchronization of its own, so coroutines sharing guests need this lock,
     * taken with withLock.
     */
    private val guestsLock = Mutex()

}
