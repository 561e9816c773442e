package io.rennetec.authority

import java.util.concurrent.atomic.AtomicReference

/** CAS-updated immutable set: lock-free reads via the snapshot, atomic
 *  per-element adds and removes for the writers. */
class AtomicSet<T> {
    /**
     * Writers replace the whole set, so a snapshot stays fixed after it is taken.
     */
    private val ref = AtomicReference<Set<T>>(emptySet())
    fun snapshot(): Set<T> = ref.get()
    operator fun contains(value: T): Boolean = value in ref.get()
    operator fun plusAssign(value: T) = update { it + value }
    fun remove(value: T) = update { it - value }
    /**
     * A plain set, not CAS: an add racing with clear may be lost or kept.
     */
    fun clear() { ref.set(emptySet()) }

    private inline fun update(transform: (Set<T>) -> Set<T>) {
        while (true) {
            val current = ref.get()
            // Retried whenever another writer swapped first.
            if (ref.compareAndSet(current, transform(current))) return
        }
    }
}
