/*
 * Turns game feedback events into timed blasts held in parallel per-slot arrays, where a null kind
 * marks a free slot. update first skips events that are already tracked, then backdates each new
 * event's start by its age, puts it in a free slot or the oldest one, expires finished blasts and
 * recounts the active ones. forEachActive then walks the same slots and gives each live blast its
 * age at the given time. clear frees every slot, and update calls it when time jumps backward.
 */
package io.rennetec.render.gpu

import io.rennetec.game.GameFeedbackEvent

/**
 * Keeps recent explosions alive for rendering in a fixed number of slots, storing only the
 * kind, start time, ground position and seed of each blast.
 */
internal class BlastTracker(private val capacity: Int = CAPACITY) {
    private val eventIds = IntArray(capacity)
    private val kinds = arrayOfNulls<BlastKind>(capacity)
    private val xs = FloatArray(capacity)
    private val zs = FloatArray(capacity)
    private val starts = FloatArray(capacity)
    private val seeds = IntArray(capacity)
    /**
     * Stays NaN until the first finite update, so the restart check cannot fire on the first call.
     */
    private var lastTime = Float.NaN

    var activeCount: Int = 0
        private set

    @PublishedApi
    internal val slotCount: Int
        get() = capacity

    fun update(events: List<GameFeedbackEvent>, now: Float) {
        // A non-finite time is ignored entirely, leaving lastTime and every slot unchanged.
        if (!now.isFinite()) return
        // A backward jump in time larger than RESTART_JUMP drops all tracked blasts.
        if (lastTime.isFinite() && now < lastTime - RESTART_JUMP) clear()
        lastTime = now

        for (event in events) {
            val kind = BlastKind.of(event) ?: continue
            // The event's 2D y coordinate is stored as the ground z coordinate.
            if (!event.position.x.isFinite() || !event.position.y.isFinite()) continue
            if (isTracked(event, now)) continue
            // Example: ageSec 1.2 at now 10 clamps to 0.6, giving start 9.4; a non-finite age
            // makes the blast start now.
            val age = if (event.ageSec.isFinite()) event.ageSec.coerceIn(0f, MAX_BACKDATE) else 0f
            val start = now - age
            // A nuke event close in time and place to an existing nuke cloud only adds its hull.
            if (kind == BlastKind.Nuke && nukeCloudNear(event, start)) {
                add(event, BlastKind.NukeHull, start)
            } else {
                add(event, kind, start)
            }
        }

        // A blast whose age reaches its kind's duration frees its slot here, so activeCount only
        // counts blasts still running.
        var active = 0
        for (slot in 0 until capacity) {
            val kind = kinds[slot] ?: continue
            if (now - starts[slot] >= kind.durationSec) kinds[slot] = null else active++
        }
        activeCount = active
    }

    inline fun forEachActive(now: Float, block: (BlastKind, age: Float, x: Float, z: Float, seed: Int) -> Unit) {
        for (slot in 0 until slotCount) {
            val kind = kindAt(slot) ?: continue
            val age = now - startAt(slot)
            // Also skips blasts that start after now, so an earlier time than the last update
            // yields none of the newer blasts.
            if (age < 0f || age >= kind.durationSec) continue
            block(kind, age, xAt(slot), zAt(slot), seedAt(slot))
        }
    }

    fun clear() {
        kinds.fill(null)
        activeCount = 0
    }

    @PublishedApi
    internal fun kindAt(slot: Int): BlastKind? = kinds[slot]

    @PublishedApi
    internal fun startAt(slot: Int): Float = starts[slot]

    @PublishedApi
    internal fun xAt(slot: Int): Float = xs[slot]

    @PublishedApi
    internal fun zAt(slot: Int): Float = zs[slot]

    @PublishedApi
    internal fun seedAt(slot: Int): Int = seeds[slot]

    private fun isTracked(event: GameFeedbackEvent, now: Float): Boolean {
        for (slot in 0 until capacity) {
            // Freed slots keep their old data in the arrays, so only the kind tells whether a slot
            // is live.
            if (kinds[slot] == null) continue
            if (eventIds[slot] == event.id) return true
            val dx = xs[slot] - event.position.x
            val dz = zs[slot] - event.position.y
            // A blast started very recently at nearly the same point counts as the same one.
            if (now - starts[slot] < DUPLICATE_WINDOW && dx * dx + dz * dz < DUPLICATE_RADIUS * DUPLICATE_RADIUS) return true
        }
        return false
    }

    private fun nukeCloudNear(event: GameFeedbackEvent, start: Float): Boolean {
        for (slot in 0 until capacity) {
            if (kinds[slot] != BlastKind.Nuke) continue
            val dx = xs[slot] - event.position.x
            val dz = zs[slot] - event.position.y
            val sameDetonation = kotlin.math.abs(start - starts[slot]) < SAME_DETONATION_SEC &&
                dx * dx + dz * dz < SAME_DETONATION_RADIUS * SAME_DETONATION_RADIUS
            if (sameDetonation) return true
        }
        return false
    }

    private fun add(event: GameFeedbackEvent, kind: BlastKind, start: Float) {
        var chosen = -1
        var oldest = Float.POSITIVE_INFINITY
        for (slot in 0 until capacity) {
            // A free slot wins at once. Otherwise the slot with the earliest start is overwritten,
            // even if it is still running. chosen stays -1 only when capacity is zero.
            if (kinds[slot] == null) { chosen = slot; break }
            if (starts[slot] < oldest) {
                oldest = starts[slot]
                chosen = slot
            }
        }
        if (chosen < 0) return
        eventIds[chosen] = event.id
        kinds[chosen] = kind
        xs[chosen] = event.position.x
        zs[chosen] = event.position.y
        starts[chosen] = start
        // Derives the seed from the event id and the kart id, with a missing kart counted as 0.
        // Int overflow wraps without error.
        seeds[chosen] = event.id * 7919 + (event.kartId ?: 0) * 104_729
    }

    companion object {
        const val CAPACITY = 12
        private const val RESTART_JUMP = 1f
        private const val MAX_BACKDATE = 0.6f
        private const val DUPLICATE_WINDOW = 0.5f
        private const val DUPLICATE_RADIUS = 70f
        private const val SAME_DETONATION_SEC = 0.4f
        private const val SAME_DETONATION_RADIUS = 420f
    }
}
