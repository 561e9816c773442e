package io.rennetec.authority

import io.rennetec.net.Codec
import io.rennetec.net.FastLaneListener
import io.rennetec.net.FastLanePeer
import io.rennetec.net.NetEvent
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerSnapshot
import io.rennetec.net.SnapshotAck
import io.rennetec.net.SnapshotEncoder
import io.rennetec.net.createFastLanePeer
import io.rennetec.net.nowMs

import java.util.concurrent.CancellationException

import kotlin.collections.ArrayDeque
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One player's seat in an authority room. The seat keeps its identity
 * ([connectionId], [resumeToken], [kartId]) while [attach] swaps the socket
 * underneath it; each swap bumps [generation].
 */
class Seat(
    connection: SeatConnection,
    connectionId: String,
    /** Display name of the player. */
    val displayName: String,
    val boatId: String,
    /** Account id; null for anonymous seats. */
    val accountId: String?,
    /** Arena the seat asked for; "" when none was given. */
    val preferredArenaId: String = "",
) {
    companion object {
        const val UNSEATED = -1

        /**
         * Events seen in the last [EVENT_REPEAT_TICKS] ticks are repeated on
         * later fast-lane frames so a lost datagram's events still arrive.
         * At most [MAX_REPEATED_EVENTS] repeats are kept.
         */
        private const val EVENT_REPEAT_TICKS = 30L
        private const val MAX_REPEATED_EVENTS = 48
    }

    /** Current connection id; replaced on each [attach]. */
    var connectionId: String = connectionId
        private set

    /** Room-local cart id; [UNSEATED] while spectating. */
    var kartId: Int = UNSEATED

    /** When the seat was created. */
    val queuedAtMs: Long = nowMs()

    /** Per-seat connection generation; bumps on each attach. Work captured
     *  under an older generation must not act on the current connection. */
    var generation: Int = 0
        private set

    /** Resume capability. Burned on permanent departure. */
    @OptIn(ExperimentalUuidApi::class)
    var resumeToken: String = Uuid.random().toString()
        private set

    /** Outgoing snapshot outbox, created per attached connection. */
    private var snapshotOutbox = newSnapshotOutbox(connection)

    /** Current socket; swapped by [attach]. */
    var connection: SeatConnection = connection
        private set

    /** Serializes delta-encoder use and socket writes for this seat. */
    private val writeLock = Mutex()

    /** Per-seat delta coder (null while the connection runs full mode). */
    private var snapshotEncoder: SnapshotEncoder? = null

    suspend fun configureDeltas(enabled: Boolean) = writeLock.withLock {
        snapshotEncoder = if (enabled) SnapshotEncoder() else null
    }

    suspend fun acknowledgeSnapshot(ack: SnapshotAck) = writeLock.withLock {
        snapshotEncoder?.acknowledge(ack)
    }

    /**
     * The outbox stays bound to its target; once attach swaps the connection, snapshots still
     * queued for the old socket are discarded.
     */
    private fun newSnapshotOutbox(target: SeatConnection) = SnapshotOutbox(target.scope) { snap ->
        if (connection === target) send(ServerEnvelope(snapshot = snap))
    }

    fun offerSnapshot(snapshot: ServerSnapshot) {
        if (!closed) snapshotOutbox.offer(snapshot)
    }

    /** Optional fast lane for snapshots; every other envelope stays on
     *  [connection]. Cleared on attach — the new socket has no lane. */
    @Volatile private var fastLane: FastLanePeer? = null
    val fastLaneOpen: Boolean get() = fastLane?.isOpen ?: false

    /** Answerer side of a fast-lane offer. Datagrams arriving after the
     *  generation changed belong to a superseded socket and are ignored. */
    fun openFastLane(offer: String, onDatagram: (ByteArray) -> Unit) {
        fastLane?.close()
        val peer = createFastLanePeer() ?: return
        val gen = generation
        fastLane = peer
        lastLaneReceiptMs = 0L
        peer.setListener(object : FastLaneListener {
            override fun onOpen() { AuthorityLog.info("fast lane open for $connectionId") }
            override fun onMessage(bytes: ByteArray) {
                // Datagrams from a lane opened before the latest attach are dropped, even if that
                // lane is still delivering.
                if (generation != gen) return
                lastLaneReceiptMs = nowMs()
                onDatagram(bytes)
            }
            override fun onClosed() {
                // Only the lane that closed clears the field; a later lane opened meanwhile is
                // left in place.
                if (fastLane === peer) fastLane = null
            }
        })
        peer.answer(offer) { answer ->
            // Drop the answer if the lane was replaced or closed meanwhile.
            if (answer != null && fastLane === peer)
                // The answer is sent from the connection's scope because the callback is not
                // suspending and sending takes the write lock.
                connection.scope.launch(block = FastLaneAnswerSend(this@Seat, answer))
        }
    }

    fun closeFastLane() { fastLane?.close(); fastLane = null }

    /**
     * A lane that has received something and then stayed silent for more
     * than 1.5 s is treated as dead.
     */
    @Volatile private var lastLaneReceiptMs: Long = 0L
    private fun laneWentSilent(): Boolean {
        val last = lastLaneReceiptMs
        // Zero means nothing has arrived yet, so a lane that never received is not judged silent;
        // for example a last receipt at 10_000 is dead at 11_501.
        return last > 0 && nowMs() - last > 1_500L
    }

    /** The gone seat may never prove possession: the next holder must join fresh. */
    fun burnResumeToken() {
        // An empty token can no longer match a resume request that carries a real token.
        resumeToken = ""
    }

    /** Bind a fresh socket to this seat. A new connection means a new
     *  outgoing snapshot stream: drop the old encoder and start a fresh
     *  outbox on the new socket's scope. Returns the new generation. */
    fun attach(newConnection: SeatConnection, newConnectionId: String): Int {
        // The old outbox is closed first so no queued snapshot reaches the new socket through it.
        snapshotOutbox.close()
        closeFastLane()                     // a resumed socket has no lane
        connection = newConnection
        connectionId = newConnectionId
        // Reopened because a failed write or close on the old socket may have set it.
        closed = false
        generation++
        snapshotEncoder = null
        snapshotOutbox = newSnapshotOutbox(newConnection)
        return generation
    }

    @Volatile var closed: Boolean = false
        private set

    /** Serialized write to this seat. The generation and connection are
     *  sampled before suspending; the write is skipped if either changed, and
     *  a failure only closes the seat if they are still current. */
    suspend fun send(envelope: ServerEnvelope) {
        if (closed) return
        val sentOn = generation
        val sentConnection = connection
        try {
            writeLock.withLock {
                // Re-checked under the lock because an attach may have happened while waiting;
                // writing then would put old-generation data on the new socket.
                if (generation != sentOn || connection !== sentConnection) return
                val snap = envelope.snapshot
                val lane = fastLane
                // Release a lane that went silent so the snapshot goes over the socket.
                if (lane != null && lane.isOpen && laneWentSilent()) { closeFastLane(); }
                // Snapshots take the fast lane only when one is open, it is still the lane sampled
                // above, and the frame is not the match-over one; every other envelope falls
                // through to the socket.
                if (snap != null && !snap.matchOver && lane != null && lane.isOpen && fastLane === lane) {
                    val laned = snap.copy(events = withRecentEvents(snap.tick, snap.events))
                    val s = snapshotEncoder?.encode(laned) ?: ServerEnvelope(snapshot = laned)
                    // A datagram the lane refuses is sent on the socket instead, already
                    // delta-encoded, so the encoder's state stays in step with what went out.
                    if (!lane.send(Codec.encode(s))) { sentConnection.send(s) }
                } else {
                    val enc = snap?.let { snapshotEncoder?.encode(it) }
                    val outbound = enc ?: envelope
                    sentConnection.send(outbound)
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            AuthorityLog.debug("send to $connectionId failed: ${e.message}")
            // A failure on a superseded socket must not close the seat that a later attach brought
            // back to life.
            if (generation == sentOn && connection === sentConnection) closed = true
        }
    }

    /**
     * Merges the events of the last [EVENT_REPEAT_TICKS] ticks with [fresh]
     * (deduplicated by id) for a fast-lane frame, then records [fresh].
     */
    private val recentEvents = ArrayDeque<Pair<Long, NetEvent>>()
    private fun withRecentEvents(tick: Long, fresh: List<NetEvent>): List<NetEvent> {
        // Events older than the window leave first; with a window of 30, an event from tick 100 is
        // still repeated at tick 130 and dropped at tick 131.
        while (recentEvents.isNotEmpty() && tick - recentEvents.first().first > EVENT_REPEAT_TICKS)
            recentEvents.removeFirst()
        // Repeats come before the fresh events, and distinctBy keeps the first copy, so an id seen
        // again keeps its first position.
        val repeats = (recentEvents.map { it.second } + fresh).distinctBy { it.id }
        fresh.forEach { recentEvents.addLast(tick to it) }
        // The cap drops the oldest entries, so a burst of fresh events can push out repeats still
        // inside the window.
        while (recentEvents.size > MAX_REPEATED_EVENTS) recentEvents.removeFirst()
        return repeats
    }

    suspend fun close(reason: String) {
        // Set first so offerSnapshot and send stop accepting work before the socket is torn down.
        closed = true
        closeFastLane()
        snapshotOutbox.close()
        // A close failure is swallowed; the seat counts as closed either way.
        runCatching { connection.close(reason) }
    }
}
