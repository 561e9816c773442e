package io.rennetec.net

import kotlinx.coroutines.flow.MutableStateFlow

/** Rebuilds server snapshots from full frames and deltas and keeps the acknowledgement
 * to report back, using a bounded history of the last 64 snapshots of the current round. */
class SnapshotDecoder {
    /**
     * Insertion order is tick arrival order, so the first key is the oldest stored snapshot and is
     * the one evicted past 64 entries.
     */
    private val history = linkedMapOf<Long, ServerSnapshot>()
    private var round = -1
    private val _ack = MutableStateFlow<SnapshotAck?>(null)

    var acknowledgement: SnapshotAck?
        get() = _ack.value
        private set(value) {
            _ack.value = value
        }

    fun decode(envelope: ServerEnvelope): ServerSnapshot? {
        val full = envelope.snapshot
        val delta = envelope.snapshotDelta
        // An envelope with neither a full snapshot nor a delta yields null and leaves all state
        // untouched.
        val meta = full?.roundId ?: delta?.changed?.roundId ?: return null
        // Snapshots from an earlier round are dropped; a newer round clears history and the
        // acknowledgement.
        if (meta < round) return null
        if (meta != round) {
            history.clear()
            round = meta
            acknowledgement = null
        }
        // Any failed check here, such as a base tick not older than the delta's tick or no longer
        // in history, ends in a full-snapshot request.
        val snapshot = full ?: runCatching {
            require(requireNotNull(delta).baseTick < delta.changed.tick)
            val base = requireNotNull(history[delta.baseTick])
            delta.changed.copy(
                karts = base.karts.restore(delta.changed.karts, delta.kartOrder) { it.id },
                projectiles = base.projectiles.restore(delta.changed.projectiles, delta.projectileOrder) { it.id },
                pickups = base.pickups.restore(delta.changed.pickups, delta.pickupOrder) { it.id },
                mines = base.mines.restore(delta.changed.mines, delta.mineOrder) { it.id }
            )
        }.getOrElse {
            acknowledgement = SnapshotAck(requireNotNull(delta).changed.tick, round, requestFull = true)
            return null
        }
        history[snapshot.tick] = snapshot
        while (history.size > 64) history.remove(history.keys.first())
        // An older snapshot does not move the acknowledgement back unless a full snapshot was requested.
        if (snapshot.tick < (acknowledgement?.tick ?: -1L) && acknowledgement?.requestFull != true) return snapshot
        acknowledgement = SnapshotAck(snapshot.tick, round)
        return snapshot
    }

    private fun <T> List<T>.restore(changes: List<T>, order: List<Int>, id: (T) -> Int):
        List<T> {
        // The order list caps at 4096 ids and must hold no duplicates; it alone decides which
        // entities survive and their sequence.
        require(order.size <= 4096 && order.toSet().size == order.size)
        require(changes.map(id).toSet().size == changes.size)
        val index = associateBy(id).toMutableMap()
        // Changed entities must appear in the order; unchanged base entities keep their previous state.
        changes.forEach {
            require(id(it) in order)
            index[id(it)] = it
        }
        // An id in the order with neither a base entity nor a change fails the whole delta.
        return order.map { requireNotNull(index[it]) }
    }
}
