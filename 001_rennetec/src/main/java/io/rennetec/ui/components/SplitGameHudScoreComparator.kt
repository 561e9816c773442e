/*
 * Ranks karts by score from high to low by swapping the arguments; equal scores compare as 0.
 */
package io.rennetec.ui.components

import io.rennetec.game.Kart

class SplitGameHudScoreComparator : Comparator<Kart> {
    override fun compare(a: Kart, b: Kart): Int {
        return compareValues(b.score, a.score)
    }
}
