package io.rennetec.authority

import io.rennetec.net.Codec
import io.rennetec.net.ServerBye
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerPong
import io.rennetec.net.nowMs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hosts a LAN room on this device. Each guest is wired to a real [Seat];
 * its outbound bytes are relayed through a per-guest channel.
 *
 * @param scope coroutine scope the relayed seat connections run in.
 */
internal class LanHost(
    private val scope: CoroutineScope,
) {
    private companion object

    private val guests = HashMap<Int, Channel<ByteArray>>()
    private val guestsLock = Mutex()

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
        left: Ref.BooleanRef,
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
            left.element = true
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
}
