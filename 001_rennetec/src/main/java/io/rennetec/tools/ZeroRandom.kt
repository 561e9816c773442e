/*
 * A Random whose nextBits always yields zero, so every value derived from it is fixed.
 */
package io.rennetec.tools

import kotlin.random.Random

internal object ZeroRandom : Random() {
    override fun nextBits(bitCount: Int): Int = 0
}
