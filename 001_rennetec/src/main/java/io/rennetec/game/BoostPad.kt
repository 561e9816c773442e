/*
 * Axis-aligned boost rectangle whose contains test includes all four edges.
 */
package io.rennetec.game

data class BoostPad(val x: Float, val y: Float, val width: Float, val height: Float, val pointsPositiveX: Boolean) {
    fun contains(position: Vector2): Boolean =
        position.x >= x && position.x <= x + width && position.y >= y && position.y <= y + height
}
