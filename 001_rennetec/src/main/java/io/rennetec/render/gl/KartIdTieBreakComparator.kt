/*
 * Adds a kart-id tiebreak to another comparator. Every element must be a `Kart`, because both
 * sides are cast before their ids are compared.
 */
package io.rennetec.render.gl

import io.rennetec.game.Kart

/** Breaks ties of [previous] by ascending kart id. */
class KartIdTieBreakComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        // Equal ids leave the pair tied, so a stable sort keeps their incoming order.
        return if (primary != 0) primary else compareValues((a as Kart).id, (b as Kart).id)
    }
}
