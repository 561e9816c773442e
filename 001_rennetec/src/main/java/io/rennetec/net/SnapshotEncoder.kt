package io.rennetec.net

/**
 * Encodes server snapshots for a peer, sending a delta against the last acknowledged snapshot
 * when that is smaller than a full frame, and a full snapshot otherwise.
 *
 * A full snapshot is forced at least every [KEYFRAME_INTERVAL] ticks, and whenever the round
 * changes or the peer asks for one.
 */
class SnapshotEncoder {
    /**
     * Keyed by tick in insertion order, so the first key is the oldest frame and is the one
     * trimmed once HISTORY is exceeded.
     */
    private val history = LinkedHashMap<Long, ServerSnapshot>()
    private var baseline: ServerSnapshot? = null
    private var round = -1
    private var keyframeTick = Long.MIN_VALUE

    fun acknowledge(ack: SnapshotAck) {
        // Acks from another round refer to frames already cleared from history, so they are
        // ignored.
        if (ack.roundId != round) return
        if (ack.requestFull) {
            baseline = null
            return
        }
        // An ack for a tick already trimmed from history cannot serve as a base and is dropped.
        val acked = history[ack.tick] ?: return
        // Only a newer ack moves the baseline; late or reordered acks never roll it back.
        if (acked.tick > (baseline?.tick ?: -1L)) baseline = acked
    }

    fun encode(frame: ServerSnapshot): ServerEnvelope {
        if (frame.roundId != round) {
            history.clear()
            baseline = null
            round = frame.roundId // new round; old delta bases no longer apply
            keyframeTick = frame.tick
        }
        val full = ServerEnvelope(snapshot = frame)
        val base = baseline
        // With no acknowledged baseline, or 60 or more ticks since the last full frame, a full
        // snapshot is sent.
        val envelope = if (base == null || frame.tick - keyframeTick >= KEYFRAME_INTERVAL) {
            full
        } else {
            val delta = SnapshotDelta(
                baseTick = base.tick,
                changed = frame.copy(
                    // Only entities that differ from the acknowledged baseline are sent; the id
                    // lists below carry every current id so the receiver can drop removed ones.
                    karts = changed(frame.karts, base.karts) { it.id },
                    projectiles = changed(frame.projectiles, base.projectiles) { it.id },
                    pickups = changed(frame.pickups, base.pickups) { it.id },
                    mines = changed(frame.mines, base.mines) { it.id },
                ),
                kartOrder = frame.karts.map { it.id },
                projectileOrder = frame.projectiles.map { it.id },
                pickupOrder = frame.pickups.map { it.id },
                mineOrder = frame.mines.map { it.id },
            ).let { ServerEnvelope(snapshotDelta = it) }
            // Both forms are encoded to compare sizes; for example a 200-byte delta against a
            // 210-byte full frame is rejected, since it saves only 10 bytes.
            if (Codec.encode(delta).size + DELTA_MARGIN < Codec.encode(full).size) delta else full
        }
        // Any full snapshot restarts the keyframe interval, including one chosen because the delta
        // was not small enough.
        if (envelope.snapshot != null) keyframeTick = frame.tick
        history[frame.tick] = frame
        while (history.size > HISTORY) history.remove(history.keys.first())
        return envelope
    }

    private fun <T> changed(current: List<T>, old: List<T>, id: (T) -> Int): List<T> {
        val prior = old.associateBy(id)
        // Entities are compared by equality, so a new id or any changed field includes the entity.
        return current.filter { prior[id(it)] != it }
    }

    private companion object {
        const val HISTORY = 64
        const val KEYFRAME_INTERVAL = 60L
        const val DELTA_MARGIN = 16       // a delta must save more than this many bytes to be used
    }
}
