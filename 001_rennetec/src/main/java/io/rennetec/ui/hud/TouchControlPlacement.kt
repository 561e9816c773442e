/*
 * Pairs the stick and fire squares and derives the stick's drag range and the circular touch radii
 * of both from their sizes.
 */
package io.rennetec.ui.hud

data class TouchControlPlacement(
    val stick: TouchControlSquare,
    val fire: TouchControlSquare,
) {
    val stickRange: Float get() = stick.size * TouchControlGeometry.STICK_RANGE_SCALE
    val stickHitRadius: Float get() = stick.size * TouchControlGeometry.HIT_RADIUS_SCALE
    val fireHitRadius: Float get() = fire.size * TouchControlGeometry.HIT_RADIUS_SCALE
}
