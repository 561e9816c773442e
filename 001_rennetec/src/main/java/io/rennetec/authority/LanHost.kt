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
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.HashMap
import kotlinx.coroutines.sync.withLock
import io.ktor.websocket.Frame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.random.Random
import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import io.rennetec.net.nowMs
import io.rennetec.settings.GamerTags
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel
import io.rennetec.net.ServerBye
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerPong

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

    /** Handles a control message from the relay. */
    private suspend fun control(text: String) {
        // Malformed or non-object text is ignored rather than thrown.
        val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when ((obj["t"] as? JsonPrimitive)?.content) {
            "code" -> {
                val roomCode = (obj["code"] as? JsonPrimitive)?.content ?: return
                _status.value = Status.Open(roomCode)
                code.complete(roomCode)
            }
            "join" -> {
                val id = obj.int("id") ?: return
                // Holds up to 256 frames per guest; when full, the oldest frame is dropped, so a
                // stalled pump never blocks the sender.
                val inbound = Channel<ByteArray>(256, BufferOverflow.DROP_OLDEST)
                guestsLock.withLock { guests[id] = inbound }
                val conn = RelayedConnection(id)
                // The guest coroutine suspends on code.await() until a "code" message completes
                // it, so a join that arrives before the room opens still starts once the code is
                // known.
                scope.launch {
                    try {
                        pump("lan-$id", inbound, conn, requireDirectLink = true, roomCode = code.await())
                    } finally {
                        guestsLock.withLock { guests.remove(id) }
                    }
                }
            }
            "leave" -> {
                val id = obj.int("id") ?: return
                // The channel is closed outside the lock; an unknown id does nothing.
                guestsLock.withLock { guests.remove(id) }?.close()
            }
            "error" -> fail((obj["reason"] as? JsonPrimitive)?.content ?: "Couldn't host a LAN game.")
        }
    }

    /** Reads an integer field, or null if it is missing or not an integer. */
    private fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

    /** Sends [bytes] to guest [id]: the id goes first as a 4-byte big-endian prefix. */
    private suspend fun sendToGuest(id: Int, bytes: ByteArray) {
        val target = socket ?: return
        val framed = ByteArray(bytes.size + 4)
        // Big-endian guest id prefix; for example, id 258 becomes bytes 0,0,1,2. readId reverses
        // this, so both must keep the same order.
        framed[0] = (id ushr 24).toByte()
        framed[1] = (id ushr 16).toByte()
        framed[2] = (id ushr 8).toByte()
        framed[3] = id.toByte()
        bytes.copyInto(framed, 4)
        // The mutex keeps frames from concurrent senders from interleaving on the one socket. The
        // binary and text paths share it.
        sendLock.withLock { target.send(Frame.Binary(true, framed)) }
    }

    /** Sends a text control message; send failures are ignored. */
    private suspend fun sendControl(text: String) {
        val target = socket ?: return
        runCatching {
            sendLock.withLock { target.send(Frame.Text(text)) }
        }
    }

    /**
     * Masking with 0xff stops sign extension; byte 0x80 would otherwise become -128 and corrupt
     * the high bits. Callers must pass at least 4 bytes.
     */
    private fun readId(bytes: ByteArray): Int =
        ((bytes[0].toInt() and 0xff) shl 24) or
            ((bytes[1].toInt() and 0xff) shl 16) or
            ((bytes[2].toInt() and 0xff) shl 8) or
            (bytes[3].toInt() and 0xff)

    /** Re-publish the lobby listing each second whenever its player count, match state
     *  or arena has changed. */
    private suspend fun publishListing() {
        // Starts empty so the first listing always differs and is sent.
        var last = ""
        while (true) {
            delay(1000L)
            // With no room yet, the loop keeps waiting rather than stopping.
            val current = room ?: continue
            val meta = "{\"t\":\"meta\",\"players\":" + current.humanSeats.size +
                ",\"inMatch\":" + (if (current.isInLobby) 0 else 1) +
                ",\"arena\":" + JsonPrimitive(current.currentArenaId) + "}"
            if (meta != last) {
                last = meta
                sendControl(meta)
            }
        }
    }

    private suspend fun roomFor(code: String): MatchRoom = roomLock.withLock {
        // Checking and creating under roomLock means concurrent callers share one room. A later
        // code never replaces an existing room.
        room ?: MatchRoom(
            matchId = "lan-$code-${Random.nextInt(1_000_000)}",
            seats = emptyList(),
            config = baseConfig.sanitized(),
            scope = scope,
            seed = Random.nextInt(),
            roomCode = code,
            snapshotHz = 30,
            startInLobby = true,
            lan = true,
            onClosed = { },
        ).also { room = it }
    }

    /**
     * Serve one accepted LAN seat after validating its hello. Joins and
     * resumes share the same room.
     */
    private suspend fun pump(
        connectionId: String,
        inbound: ReceiveChannel<ByteArray>,
        connection: SeatConnection,
        requireDirectLink: Boolean,
        roomCode: String,
    ) {
        val room = roomFor(roomCode)
        val first = withTimeoutOrNull(HELLO_TIMEOUT_MS, LanHostHelloReceive(inbound)) ?: return
        val hello = runCatching { Codec.decodeClient(first) }.getOrNull()?.hello
            ?: return pumpRefuse(connection, "expected hello")
        if (hello.version != 5)
            return pumpRefuse(connection, "Game update required: this LAN game is on a different version of Boat Brawl.")
        if (hello.contentFingerprint != ArenaRoster.contentFingerprint)
            return pumpRefuse(connection, "Game update required: the maps have changed. Update Boat Brawl to join.")
        val resuming = hello.intent == "reconnect"
        val seat = if (resuming) {
            room.resume(
                token = hello.resumeToken,
                connection = connection,
                connectionId = connectionId,
                accountId = null,
            ) ?: return pumpRefuse(connection, "cannot resume")
        } else {
            val boat = Boat.fromId(hello.boatId).let { choice ->
                if (choice.premium && !hello.hasPremium) Boat.default else choice
            }
            Seat(
                connection = connection,
                connectionId = connectionId,
                displayName = GamerTags.normalize(hello.displayName),
                boatId = boat.id,
                accountId = null,
                preferredArenaId = hello.arenaId,
            )
        }
        seat.configureDeltas(hello.snapshotDeltas)

        val laneInbox = Channel<ByteArray>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val laneJob = scope.launch(block = LanHostLaneInboxPump(laneInbox, room, seat, connectionId))
        val left = AtomicBoolean()
        try {
            if (requireDirectLink && !resuming) {
                val deadline = nowMs() + FAST_LANE_HELLO_TIMEOUT_MS
                while (!seat.fastLaneOpen) {
                    val remaining = deadline - nowMs()
                    if (remaining <= 0) {
                        pumpRefuse(
                            connection,
                            "Can't reach the host over this Wi-Fi. " +
                                "Join the same network as the host, or play in an ONLINE room.",
                        )
                        return
                    }
                    // A null result here only means this short wait timed out.
                    val next = withTimeoutOrNull(remaining.coerceAtMost(100), LanHostInboundReceive(inbound)) ?: continue
                    val bytes = next.getOrNull() ?: return
                    if (!pumpHandle(seat, room, connectionId, left, laneInbox, bytes)) return
                }
            }
            if (!resuming && !room.join(seat)) {
                return pumpRefuse(connection, "This LAN game is full.")
            }
            roomLock.withLock {
                if (!roomStarted) {
                    roomStarted = true
                    room.start()
                }
            }
            for (bytes in inbound) {
                if (!pumpHandle(seat, room, connectionId, left, laneInbox, bytes)) break
            }
        } finally {
            laneJob.cancel()
            laneInbox.close()
            if (seat.kartId != -1) {
                if (left.get()) room.markDeparted(seat.kartId) else room.onConnectionLost(seat.kartId)
            }
            runCatching { seat.close("disconnected") }
            if (!requireDirectLink) close()
        }
    }

    /** Best-effort goodbye to a refused connection, then closes it. */
    private suspend fun pumpRefuse(connection: SeatConnection, reason: String) {
        // Each step is wrapped separately so a failed send still lets close run, and neither
        // failure escapes.
        runCatching { connection.send(ServerEnvelope(
            bye = ServerBye(reason = reason),
        )) }
        runCatching { connection.close(reason) }
    }

    /**
     * Handles one frame from a guest. Returns false once the guest asked to
     * leave (and marks [left]); undecodable frames are ignored.
     */
    private suspend fun pumpHandle(
        seat: Seat,
        room: MatchRoom,
        connectionId: String,
        left: AtomicBoolean,
        laneInbox: Channel<ByteArray>,
        bytes: ByteArray,
    ): Boolean {
        // Returning true keeps the pump running, so one malformed frame never ends the guest's
        // session.
        val m = runCatching { Codec.decodeClient(bytes) }.getOrNull() ?: return true
        // Gameplay input is accepted only once the seat holds a kart; -1 marks a seat without one.
        if (seat.kartId != -1) {
            acceptGameplay(room, seat, m, connectionId)
        }
        if (m.fastLaneClosed) seat.closeFastLane()
        m.rtcOffer?.let { offer ->
            // Oversized offers are ignored.
            if (offer.length <= 16000) {
                // trySend never suspends; if laneInbox is full or closed, the frame is dropped
                // instead of blocking the lane callback.
                seat.openFastLane(offer) { laneInbox.trySend(it) }
            }
        }
        m.ping?.let {
            seat.send(ServerEnvelope(pong = ServerPong(it.clientTimeMs, nowMs())))
        }
        // Lobby controls only apply to seats that hold a kart.
        if (seat.kartId != -1) {
            if (m.startMatch) room.startNextRound(seat)
            m.botCount?.let { room.setLobbyBotCount(seat, it) }
            m.arenaId?.let { room.setLobbyArena(seat, it) }
        }
        if (m.leave) {
            // Set before returning so the caller can tell a requested leave from a dropped
            // connection.
            left.set(true)
            return false
        }
        return true
    }

    /** A seat connection whose traffic is relayed to the guest with [id]. */
    private inner class RelayedConnection(private val id: Int) : SeatConnection {
        override val scope: CoroutineScope
            get() = this@LanHost.scope

        override suspend fun send(envelope: ServerEnvelope) {
            sendToGuest(id, Codec.encode(envelope))
        }

        override suspend fun close(reason: String) {
            // The kick control message goes out before the guest's channel is dropped, so it is
            // sent while the guest is still registered.
            sendControl("{\"t\":\"kick\",\"id\":$id}")
            // Removal and lookup share guestsLock with the guests map; closing the channel outside
            // the lock keeps the critical section short, and a second close finds nothing to
            // remove.
            val channel = guestsLock.withLock { guests.remove(id) }
            channel?.close()
        }
    }

    private companion object {
        /** How long to wait for a direct link, in milliseconds. */
        const val DIRECT_LINK_WAIT_MS = 8000L
        // A join frame is tiny and a slow or decoy socket should not hold a
        // pump forever.
        const val HELLO_TIMEOUT_MS = 10_000L
        const val FAST_LANE_HELLO_TIMEOUT_MS = 8_000L
    }
}
