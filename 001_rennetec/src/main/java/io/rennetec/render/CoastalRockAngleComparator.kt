package io.rennetec.render

import java.util.Comparator
import kotlin.comparisons.compareValues
import kotlin.math.atan2

/** Orders rocks by their angle around the arena centre. */
internal class CoastalRockAngleComparator(
    private val arenaZ: Float,
    private val arenaX: Float,
) : Comparator<CoastalRock> {
    /**
     * atan2 takes (z, x) here, so angles run from -π to π starting behind the negative x axis;
     * rocks exactly opposite that seam sort first or last, and equal angles compare as ties.
     */
    override fun compare(a: CoastalRock, b: CoastalRock): Int =
        compareValues(
            atan2(a.z - arenaZ, a.x - arenaX),
            atan2(b.z - arenaZ, b.x - arenaX),
        )
}
