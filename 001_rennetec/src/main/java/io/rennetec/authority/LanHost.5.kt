package io.rennetec.authority

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import io.rennetec.net.Codec
import io.rennetec.net.nowMs
import io.rennetec.settings.GamerTags
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The in-process match authority for a LAN host.
 */
class LanHost(transport: LanTransport, externalScope: CoroutineScope? = null) {
    private val scope = externalScope ?: CoroutineScope(SupervisorJob())

    private var room: MatchRoom? = null
    private var roomStarted = false
    private val roomLock = Mutex()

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
        val first = withTimeoutOrNull(HELLO_TIMEOUT_MS) { inbound.receiveCatching().getOrNull() } ?: return
        val hello = runCatching { Codec.decodeClient(first) }.getOrNull()?.hello
            ?: return pumpRefuse(connection, "expected hello")
        if (hello.protocolVersion != 5)
            return pumpRefuse(connection, "Game update required: this LAN game is on a different version of Boat Brawl.")
        if (hello.arenaFingerprint != ArenaRoster.contentFingerprint)
            return pumpRefuse(connection, "Game update required: the maps have changed. Update Boat Brawl to join.")
        val resuming = hello.playIntent == "reconnect"
        val seat = if (resuming) {
            room.resume(
                token = hello.resumeToken,
                connection = connection,
                connectionId = connectionId,
                neededCharacterId = null,
            ) ?: return pumpRefuse(connection, "cannot resume")
        } else {
            val boat = Boat.fromId(hello.boatId).let { choice ->
                if (choice.premium && !hello.premiumBoatsEntitled) Boat.default else choice
            }
            Seat(
                connection = connection,
                connectionId = connectionId,
                name = GamerTags.normalize(hello.displayName),
                boatId = boat.id,
                resumeToken = null,
                characterId = hello.arenaId,
            )
        }
        seat.configureDeltas(hello.snapshotDeltas)

        val laneInbox = Channel<ByteArray>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val laneJob = scope.launch {
            for (payload in laneInbox) {
                val sample = runCatching { Codec.decodeClient(payload).input } .getOrNull()
                    ?: continue
                if (seat.kartId < 0) continue
                room.queueInput(seat.kartId, sample)
            }
        }
        val left = Ref.BooleanRef()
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
                    val next = withTimeoutOrNull(remaining.coerceAtMost(100)) {
                        inbound.receiveCatching()
                    } ?: continue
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
                if (left.element) room.markDeparted(seat.kartId) else room.onConnectionLost(seat.kartId)
            }
            runCatching { seat.close("disconnected") }
            if (!requireDirectLink) close()
        }
    }

    private companion object {
        // A join frame is tiny and a slow or decoy socket should not hold a
        // pump forever.
        const val HELLO_TIMEOUT_MS = 10_000L
        const val FAST_LANE_HELLO_TIMEOUT_MS = 8_000L
    }
}
