/*
 * Wraps another Kart comparator and uses ascending id to settle any pair it reports as equal.
 */
package io.rennetec.ui.components

import io.rennetec.game.Kart

class GameHudScoreThenIdComparator(
    private val previous: Comparator<Kart>
) : Comparator<Kart> {
    override fun compare(a: Kart, b: Kart): Int {
        val previousCompare = previous.compare(a, b)
        // With a score comparator, two karts at score 5 tie, so ids 2 and 7 put id 2 first.
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
