package io.rennetec.game

/**
 * Short kart pose buffer keyed by id, so projectile systems can look up a
 * kart as it was a few ticks earlier.
 */
internal class CombatHistory {

    private data class Pose(val tick: Long, val kart: Kart)

    private val hulls = mutableMapOf<Int, ArrayDeque<Pose>>()

    fun clear() {
        hulls.clear()
    }

    fun forget(id: Int) {
        hulls.remove(id)
    }

    fun record(tick: Long, karts: List<Kart>) {
        // Drops buffers for ids missing from this tick's list, so a removed kart leaves no history
        // behind.
        hulls.keys.retainAll(karts.mapTo(HashSet(karts.size)) { it.id })
        for (kart in karts) {
            if (!kart.alive) {
                forget(kart.id)
                continue
            }
            val ring = hulls.getOrPut(kart.id) { ArrayDeque() }
            val last = ring.lastOrNull()
            val expectedTick = last?.tick?.plus(1)
            val teleportDistanceSq = if (last == null) {
                0f
            } else {
                kart.position.minus(last.kart.position).lengthSquared()
            }
            // A skipped tick or a large jump starts a fresh history.
            if (last == null || tick != expectedTick || teleportDistanceSq > 256f * 256f) {
                ring.clear()
            }
            // Vectors are copied so later changes to the live kart cannot alter a stored pose.
            ring += Pose(tick, kart.copy(
                position = kart.position.copy(),
                velocity = kart.velocity.copy(),
                previousPosition = kart.previousPosition.copy(),
            ))
            // Keeps the newest MAX_PROJECTILE_REWIND_TICKS + 1 poses, so with 6 a lookup can reach
            // the current tick and the six before it.
            while (ring.size > MAX_PROJECTILE_REWIND_TICKS + 1) ring.removeFirst()
        }
    }

    /**
     * Returns null for an unknown id or for a tick that was cleared, trimmed or never recorded.
     */
    fun at(kartId: Int, tick: Long): Kart? =
        hulls[kartId]?.firstOrNull { it.tick == tick }?.kart
}

/** Max hindsight for projectile collision checks. */
const val MAX_PROJECTILE_REWIND_TICKS = 6

const val REMOTE_LEAD_MAX_SECONDS = 0.20f
