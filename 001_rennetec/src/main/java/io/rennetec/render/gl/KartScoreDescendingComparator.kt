package io.rennetec.render.gl

import io.rennetec.game.Kart

/** Orders karts by score, highest first. */
class KartScoreDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so higher scores sort first; any element that is not a Kart throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Kart).score, (a as Kart).score)
}
