package io.rennetec.game

/**
 * A rectangular current with a `heading` and a `strength`; `contains` tells whether a position lies inside the rectangle.
 */
data class Current(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val heading: Heading = Heading.PositiveX,
    val strength: Float = GameConstants.CURRENT_DEFAULT_STRENGTH,
) {
    /**
     * The rectangle spans x to x + width and y to y + height.
     */
    fun contains(position: Vector2): Boolean = rectContains(x, y, width, height, position)
    val centerX: Float get() = x + width * 0.5f
    /**
     * The rectangle's y axis is reported as world Z, so the centre reads as (x, z).
     */
    val centerZ: Float get() = y + height * 0.5f
}
