package io.rennetec.authority

import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaRoster
import java.util.concurrent.atomic.AtomicBoolean

/** Runs work under an arena identity, so one server can run several fights
 *  at once.
 *
 *  ArenaLayout is a process-wide singleton: a pass for one fight must see
 *  that fight's layout, not another's. The gate switches the identity, then
 *  runs the pass while holding the lock. */
object ArenaGate {
    /**
     * Single flag shared by every arena, so passes for different fights never overlap.
     */
    private val held = AtomicBoolean(false)

    /** Set [ArenaLayout]'s active arena to [arenaId], run [block] and return
     *  its result, one caller at a time. The lock is a CAS spin and is not
     *  re-entrant: a nested call from inside [block] never acquires it. */
    fun <T> withArena(arenaId: String, block: () -> T): T {
        // Busy-waits without yielding; a long pass elsewhere keeps this thread spinning on the
        // CPU.
        while (!held.compareAndSet(false, true)) { /* wait out the other arena's pass */ }
        try {
            // Re-activate only on a real switch of the active arena.
            val arena = ArenaRoster.requireById(arenaId)
            // Skipping activate when the arena is already active avoids redoing the layout switch
            // for back-to-back passes of one fight.
            if (ArenaLayout.active != arena) ArenaLayout.activate(arena)
            return block()
        } finally {
            // Released in finally so an exception from lookup, activation or block never leaves
            // the gate shut.
            held.set(false)
        }
    }
}
