/*
 * Describes a rectangular reef area whose membership test uses the shared rectContains helper;
 * centerX and centerZ give its midpoint, with the y field standing for world Z as in Vector2.
 */
package io.rennetec.game

/**
 * A rectangular shallow reef that slows hulls by `speedScale` and loosens their grip by `gripScale`.
 */
data class Shallow(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val speedScale: Float = GameConstants.SHALLOW_DEFAULT_SPEED_SCALE,
    val gripScale: Float = GameConstants.SHALLOW_DEFAULT_GRIP_SCALE,
) {
    fun contains(position: Vector2): Boolean = rectContains(x, y, width, height, position)
    val centerX: Float get() = x + width * 0.5f
    val centerZ: Float get() = y + height * 0.5f
}
