/*
 * Every operation builds a new Vector2 and leaves both operands untouched, so the var fields
 * change only by direct assignment.
 */
package io.rennetec.game

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A mutable 2D point or direction on the water plane; `y` holds the world Z axis.
 */
data class Vector2(var x: Float = 0f, var y: Float = 0f) {
    operator fun plus(other: Vector2): Vector2 = Vector2(x + other.x, y + other.y)
    operator fun minus(other: Vector2): Vector2 = Vector2(x - other.x, y - other.y)

    fun scaled(factor: Float): Vector2 = Vector2(x * factor, y * factor)
    fun lengthSquared(): Float = x * x + y * y
    fun length(): Float = sqrt(lengthSquared())
    fun dot(other: Vector2): Float = x * other.x + y * other.y
    fun distanceTo(other: Vector2): Float = (this - other).length()

    // A zero vector stays zero rather than dividing by zero.
    fun normalized(): Vector2 {
        val length = length()
        return if (length > 0f) scaled(1f / length) else Vector2()
    }

    /**
     * An alpha of 0 gives this vector and 1 gives other; values outside 0..1 extrapolate, since
     * nothing clamps them.
     */
    fun lerp(other: Vector2, alpha: Float): Vector2 =
        Vector2(x + (other.x - x) * alpha, y + (other.y - y) * alpha)

    /**
     * Turns (x, y) into (-y, x), so (1, 0) becomes (0, 1).
     */
    fun perpendicular(): Vector2 = Vector2(-y, x)

    companion object {
        // Angles are in radians, and the result always has length 1.
        fun fromAngle(angle: Float): Vector2 = Vector2(cos(angle), sin(angle))
    }
}
