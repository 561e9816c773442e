// Stand-in for the match server: WebSocket /play runs rooms with the game's own authority code
// (MatchRoom, Seat, acceptGameplay). Binary frames are Codec ProtoBuf envelopes; the first one from
// a client carries its hello.
package stubs

import io.rennetec.authority.MatchRoom
import io.rennetec.authority.Seat
import io.rennetec.authority.SeatConnection
import io.rennetec.authority.acceptGameplay
import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import io.rennetec.net.ClientHello
import io.rennetec.net.Codec
import io.rennetec.net.PROTOCOL_VERSION
import io.rennetec.net.PlayIntent
import io.rennetec.net.RoomCodes
import io.rennetec.net.ServerBye
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerPong
import io.rennetec.net.nowMs
import io.rennetec.settings.GamerTags
import io.rennetec.settings.MatchConfig
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private val roomScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
private val rooms = ConcurrentHashMap<String, MatchRoom>()
private val connections = AtomicInteger()
@Volatile private var publicRoom: MatchRoom? = null

/** A seat's socket: envelopes go out as binary frames. */
private class SocketSeat(val socket: DefaultWebSocketServerSession) : SeatConnection {
    override val scope: CoroutineScope get() = socket
    override suspend fun send(envelope: ServerEnvelope) = socket.send(Frame.Binary(true, Codec.encode(envelope)))
    override suspend fun close(reason: String) = socket.close(CloseReason(CloseReason.Codes.NORMAL, reason.take(120)))
}

/** Ends every room this service runs. */
internal fun stopRooms() = (rooms.values + listOfNotNull(publicRoom)).forEach { it.stop("server stopped") }

fun Route.matchStubs() {
    webSocket("/play") {
        val first = (incoming.receiveCatching().getOrNull() as? Frame.Binary)?.readBytes() ?: return@webSocket
        val hello = runCatching { Codec.decodeClient(first).hello }.getOrNull()
        val connection = SocketSeat(this)
        suspend fun refuse(reason: String) {
            runCatching { connection.send(ServerEnvelope(bye = ServerBye(reason, graceful = true))) }
            connection.close(reason)
        }
        when {
            hello == null -> return@webSocket refuse("expected hello")
            hello.version != PROTOCOL_VERSION -> return@webSocket refuse("Game update required.")
            hello.contentFingerprint != ArenaRoster.contentFingerprint ->
                return@webSocket refuse("Game update required: the maps have changed.")
        }
        hello!!
        val connectionId = "play-${connections.incrementAndGet()}"
        val resuming = hello.intent == PlayIntent.RECONNECT
        val room: MatchRoom
        val seat: Seat
        if (resuming) {
            room = rooms.values.firstOrNull { it.matchId == hello.matchId }
                ?: publicRoom?.takeIf { it.matchId == hello.matchId }
                ?: return@webSocket refuse("That match has ended.")
            seat = room.resume(hello.resumeToken, connection, connectionId, accountId = null)
                ?: return@webSocket refuse("cannot resume")
        } else {
            seat = newSeat(hello, connection, connectionId)
            val opened = hello.intent == PlayIntent.CREATE || (hello.intent != PlayIntent.JOIN && publicRoom == null)
            room = when (hello.intent) {
                PlayIntent.CREATE -> openRoom(hello, RoomCodes.generate({ rooms.containsKey(it) }))
                PlayIntent.JOIN -> rooms[RoomCodes.normalize(hello.roomCode)]
                    ?: return@webSocket refuse("No room with code ${RoomCodes.normalize(hello.roomCode)}.")
                else -> publicRoom ?: openRoom(hello, "").also { publicRoom = it }
            }
            if (!room.join(seat)) return@webSocket refuse("That room is full.")
            // A room starts once its first seat is in; an empty running room closes itself.
            if (opened) room.start()
        }
        seat.configureDeltas(hello.snapshotDeltas)
        serve(room, seat, connectionId)
    }
}

private fun newSeat(hello: ClientHello, connection: SeatConnection, connectionId: String): Seat {
    val boat = Boat.fromId(hello.boatId).let { if (it.premium && !hello.hasPremium) Boat.default else it }
    return Seat(connection, connectionId, GamerTags.normalize(hello.displayName), boat.id, accountId = null, preferredArenaId = hello.arenaId)
}

/** A private room waits in its lobby for the host; the public room plays at once, bots filling it. */
private fun openRoom(hello: ClientHello, code: String): MatchRoom {
    val private = code.isNotEmpty()
    val room = MatchRoom(
        matchId = "stub-${code.ifEmpty { "public" }}-${Random.nextInt(1_000_000)}",
        seats = emptyList(),
        config = MatchConfig(arenaId = hello.arenaId).sanitized(),
        scope = roomScope,
        seed = Random.nextInt(),
        roomCode = code,
        privateRoom = private,
        startInLobby = private,
        onClosed = { closed -> if (private) rooms.remove(code) else if (publicRoom === closed) publicRoom = null },
    )
    if (private) rooms[code] = room
    return room
}

/** Reads one client's frames until it leaves or its socket drops. */
private suspend fun DefaultWebSocketServerSession.serve(room: MatchRoom, seat: Seat, connectionId: String) {
    val laneInbox = Channel<ByteArray>(64, BufferOverflow.DROP_OLDEST)
    val laneJob = launch {
        for (bytes in laneInbox) {
            val envelope = runCatching { Codec.decodeClient(bytes) }.getOrNull() ?: continue
            acceptGameplay(room.takeIf { seat.kartId != -1 }, seat, envelope, connectionId)
        }
    }
    var left = false
    val generation = seat.generation
    try {
        for (frame in incoming) {
            if (frame !is Frame.Binary) continue
            val m = runCatching { Codec.decodeClient(frame.readBytes()) }.getOrNull() ?: continue
            if (seat.kartId != -1) acceptGameplay(room, seat, m, connectionId)
            m.ping?.let { seat.send(ServerEnvelope(pong = ServerPong(it.clientTimeMs, nowMs()))) }
            m.rtcOffer?.takeIf { it.length <= 16_000 }?.let { offer -> seat.openFastLane(offer) { laneInbox.trySend(it) } }
            if (m.fastLaneClosed) seat.closeFastLane()
            if (m.startMatch) room.startNextRound(seat)
            m.botCount?.let { room.setLobbyBotCount(seat, it) }
            m.arenaId?.let { room.setLobbyArena(seat, it) }
            if (m.ready) room.playAgain(seat)
            if (m.leave) { left = true; break }
        }
    } finally {
        laneJob.cancel()
        laneInbox.close()
        // A resume has moved the seat to a newer socket: this one's end is no loss.
        if (seat.generation != generation) return
        if (seat.kartId != -1) { if (left) room.markDeparted(seat.kartId) else room.onConnectionLost(seat.kartId) }
        runCatching { seat.close("disconnected") }
    }
}
