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

    private val _status = MutableStateFlow<Status>(Status.Connecting)

    private val http = HttpClient { install(WebSockets) }
    private var socket: WebSocketSession? = null

    /** Completed exceptionally when hosting fails. */
    val code = CompletableDeferred<String>()
    private var room: MatchRoom? = null
    private val guests = HashMap<Int, Channel<ByteArray>>()
    private val guestsLock = Mutex()

    // One connection to the pairing service carries control frames and
    // relayed game frames, which are fanned out to the guests.
    private suspend fun runRelay() {
        try {
            val url = "$relayUrl?name=${hostName.encodeURLParameter()}" +
                "&arena=${baseConfig.arenaId.encodeURLParameter()}"
            val session = http.webSocketSession(url)
            socket = session
            for (frame in session.incoming) {
                when (frame) {
                    is Frame.Text -> control(frame.readText())
                    is Frame.Binary -> {
                        val bytes = frame.readBytes()
                        // Binary frames shorter than the 4-byte guest id carry no routable payload
                        // and are ignored.
                        if (bytes.size >= 4) {
                            val id = readId(bytes)
                            val channel = guestsLock.withLock { guests[id] }
                            // The first 4 bytes name the guest and are stripped before delivery;
                            // trySend never suspends, so a full or closed guest channel drops the
                            // frame instead of stalling the relay loop.
                            channel?.trySend(bytes.copyOfRange(4, bytes.size))
                        }
                    }
                    else -> Unit
                }
            }
            // The incoming loop only ends when the service closes the socket, so a normal exit
            // still counts as a failure.
            fail("The LAN game lost its connection to the pairing service.")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops as requested rather than reporting a
            // hosting failure.
            throw e
        } catch (e: Throwable) {
            fail("Hosting a LAN game needs an internet connection to list it for your friends.")
        } finally {
            // Runs on every exit, including cancellation, so an open room is always stopped once
            // the relay is gone.
            room?.stop("The host's connection dropped.", false)
        }
    }

    private fun fail(reason: String) {
        // Only the first failure reason is kept; later calls leave the status unchanged.
        if (_status.value !is Status.Failed) _status.value = Status.Failed(reason)
        code.completeExceptionally(IllegalStateException(reason))
    }
}
