package io.rennetec.authority

import io.rennetec.net.ClientEnvelope
import io.rennetec.net.ClientHello
import io.rennetec.net.Codec
import io.rennetec.net.GameConnection
import io.rennetec.net.LanGames
import io.rennetec.net.playHttpClient
import io.rennetec.settings.MatchConfig
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Hosts a LAN game from this device.
 *
 * The host keeps a link to the relay at [relayUrl], publishes the lobby listing, and runs the
 * [MatchRoom] itself. Guests reach the room through the relay; the host's own player joins over a
 * [LoopbackLink] (see [connectHostPlayer]).
 */
class LanHost(
    private val hostName: String,
    private val baseConfig: MatchConfig,
    private val relayUrl: String = LanGames.hostUrl
) {
    sealed interface Status {
        data object Connecting : Status
        data class Open(val code: String) : Status
        data class Failed(val reason: String) : Status
    }

    /**
     * A supervisor job keeps one failed child, such as the listing, from cancelling the relay
     * loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _status = MutableStateFlow<Status>(Status.Connecting)
    val status = _status.asStateFlow()

    private val http = playHttpClient()
    private var socket: WebSocketSession? = null
    private val sendLock = Mutex()

    /** Completes with the room code once the relay has opened the room. */
    private val code = CompletableDeferred<String>()

    // ── The match ──
    private var room: MatchRoom? = null
    private var roomStarted = false
    private val roomLock = Mutex()

    /** Per-guest queue of raw frame bytes read off the relay, fed to [pump]. */
    private val guests = HashMap<Int, Channel<ByteArray>>()

    /** Guards [guests]. */
    private val guestsLock = Mutex()

    init {
        // Both tasks start at construction, so status begins as Connecting before any caller
        // observes it.
        scope.launch { runRelay() }
        scope.launch { publishListing() }
    }

    /**
     * Connects the host's own player over a loopback link once the room code is known. The hello
     * is queued as the first inbound frame, and the link is pumped like any other seat.
     */
    suspend fun connectHostPlayer(hello: ClientHello, clientScope: CoroutineScope): GameConnection {
        // Suspends until the relay link has opened the room, so the host player can never join a
        // room without a code.
        val roomCode = code.await()
        val link = LoopbackLink(scope)
        // The hello is queued before the pump starts, so it is always the first frame the pump
        // reads for this seat.
        link.inbound.trySend(Codec.encode(ClientEnvelope(hello)))
        scope.launch {
            // The host seat skips the direct-link requirement because it already runs in-process
            // over loopback.
            pump("host", link.inbound, link.connection, requireDirectLink = false, roomCode = roomCode)
        }
        return link.client
    }

    fun close() {
        // The room is stopped right away, before the delayed teardown, so seats see the stop
        // message while the relay link is still open.
        room?.stop("The host left the LAN game.", true)
        scope.launch {
            // Short pause before tearing down the relay link and the client.
            delay(300L)
            // Each close is wrapped on its own so a failure closing the socket still lets the
            // client close and the scope be cancelled.
            runCatching { socket?.close() }
            runCatching { http.close() }
            // Cancelling last also ends the coroutine running this block, so nothing may follow
            // it.
            scope.cancel()
        }
    }

    private companion object {
        /** How long to wait for a direct link, in milliseconds. */
        const val DIRECT_LINK_WAIT_MS = 8000L
    }
}
