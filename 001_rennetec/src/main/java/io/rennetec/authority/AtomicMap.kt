package io.rennetec.authority

import java.util.concurrent.atomic.AtomicReference

/** Copy-on-write atomic reference to an immutable map: readers get a
 *  consistent snapshot with no locking, writers swap in a new map. */
class AtomicMap<K, V> {
    /**
     * Always holds a whole map; callers never see a half-applied write.
     */
    private val ref = AtomicReference<Map<K, V>>(emptyMap())
    fun snapshot(): Map<K, V> = ref.get()
    operator fun get(key: K): V? = ref.get()[key]
    fun containsKey(key: K): Boolean = key in ref.get()
    fun isEmpty(): Boolean = ref.get().isEmpty()
    fun isNotEmpty(): Boolean = ref.get().isNotEmpty()
    /**
     * Keys come from one snapshot and do not follow later writes.
     */
    val keys: Set<K> get() = ref.get().keys

    fun remove(key: K) = update { it - key }
    /**
     * An existing key keeps its old value; the new one is dropped silently.
     */
    fun putIfAbsent(key: K, value: V) = update { if (key in it) it else it + (key to value) }
    fun forEach(action: (K, V) -> Unit) = ref.get().forEach { (k, v) -> action(k, v) }

    private inline fun update(transform: (Map<K, V>) -> Map<K, V>) {
        while (true) {
            val current = ref.get()
            // transform may run several times under contention, so it must stay free of side
            // effects.
            if (ref.compareAndSet(current, transform(current))) return
        }
    }
}
