/*
 * Describes a circular obstacle on the horizontal plane. It measures distance from its center and
 * tests overlap with a round hull. hits compares squared distances, and a negative hull radius
 * counts as zero.
 */
package io.rennetec.game

import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

// A round obstacle that karts collide with.
data class Iceberg(
    val centerX: Float,
    val centerZ: Float,
    val radius: Float,
    val seed: Int = 0,
) {
    val center: Vector2 get() = Vector2(centerX, centerZ)

    fun distanceTo(position: Vector2): Float {
        val dx = position.x - centerX
        val dz = position.y - centerZ
        return sqrt(dx * dx + dz * dz)
    }

    fun hits(position: Vector2, hullRadius: Float = 0f): Boolean {
        val reach = radius + hullRadius.coerceAtLeast(0f)
        val dx = position.x - centerX
        val dz = position.y - centerZ
        return dx * dx + dz * dz <= reach * reach
    }
}
