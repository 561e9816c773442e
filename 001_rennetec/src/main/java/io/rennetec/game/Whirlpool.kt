/*
 * Models a whirlpool on the X/Z plane, reporting whether a position lies within the core and how
 * strongly it is affected.
 */
package io.rennetec.game

import kotlin.math.sqrt

data class Whirlpool(
    val centerX: Float,
    val centerZ: Float,
    val radius: Float = GameConstants.WHIRLPOOL_DEFAULT_RADIUS,
    val coreRadius: Float = GameConstants.WHIRLPOOL_DEFAULT_CORE_RADIUS,
    val pull: Float = GameConstants.WHIRLPOOL_DEFAULT_PULL,
    val swirl: Float = GameConstants.WHIRLPOOL_DEFAULT_SWIRL,
    val clockwise: Boolean = true,
) {
    val center: Vector2 get() = Vector2(centerX, centerZ)

    fun distanceTo(position: Vector2): Float {
        val dx = position.x - centerX
        val dz = position.y - centerZ
        return sqrt(dx * dx + dz * dz)
    }

    fun swallows(position: Vector2): Boolean = distanceTo(position) <= coreRadius

    fun influenceAt(position: Vector2): Float {
        val distance = distanceTo(position)
        // The second test also prevents dividing by zero below.
        if (distance >= radius || radius <= coreRadius) return 0f
        // Radius 10, core 2, distance 6: (10-6)/8 = 0.5, squared 0.25; any distance inside the
        // core gives 1.
        val linear = ((radius - maxOf(distance, coreRadius)) / (radius - coreRadius)).coerceIn(0f, 1f)
        return linear * linear
    }
}
