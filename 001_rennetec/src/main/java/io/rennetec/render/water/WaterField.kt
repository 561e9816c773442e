/*
 * Turns a per-cell shore-distance grid into smooth fields. A cell's value is its distance divided
 * by 4 for energy or by 6 for depth, capped at 1. sample blends the four cell centres around a
 * point. shoreDistance is indexed [x cell][z cell].
 */
package io.rennetec.render.water

/**
 * Wave energy and water depth over the arena grid, both 0..1, from each water cell's distance to
 * the shore in cells (0 = not water). Values are sampled bilinearly between cell centres; beyond
 * the grid lies open sea at full energy and depth.
 */
class WaterField(private val shoreDistance: Array<IntArray>, private val cell: Float) {
    fun energyAt(x: Float, z: Float): Float = sample(x, z, ENERGY_CELLS)
    fun depthAt(x: Float, z: Float): Float = sample(x, z, DEPTH_CELLS)

    private fun sample(x: Float, z: Float, fullAt: Float): Float {
        // The −0.5 shifts the coordinates to cell centres: x = 2.5·cell lands on cell 2's centre,
        // giving gx = 2.0 and tx = 0.
        val gx = x / cell - 0.5f
        val gz = z / cell - 0.5f
        // floor is used rather than truncation, so a small negative coordinate maps to index −1,
        // which at() treats as open sea.
        val ix = kotlin.math.floor(gx).toInt()
        val iz = kotlin.math.floor(gz).toInt()
        val tx = gx - ix
        val tz = gz - iz
        fun at(cx: Int, cz: Int): Float {
            val column = shoreDistance.getOrNull(cx) ?: return 1f
            if (cz !in column.indices) return 1f
            // A distance of 2 gives 0.5 energy and about 0.33 depth. Land, at distance 0, gives 0.
            return (column[cz] / fullAt).coerceAtMost(1f)
        }
        val top = at(ix, iz) + (at(ix + 1, iz) - at(ix, iz)) * tx
        val bottom = at(ix, iz + 1) + (at(ix + 1, iz + 1) - at(ix, iz + 1)) * tx
        // The two rows are first blended along x, then the results are blended along z.
        return top + (bottom - top) * tz
    }

    private companion object {
        const val ENERGY_CELLS = 4f
        const val DEPTH_CELLS = 6f
    }
}
