/*
 * An immutable three-component vector for positions, directions and scales. Every operator returns
 * a new Vec3.
 */
package io.rennetec.render.math

import kotlin.math.sqrt

/**
 * A point or direction in world space: x = game x, y up, z = game y.
 */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vec3(x * s, y * s, z * s)
    operator fun unaryMinus() = Vec3(-x, -y, -z)

    fun dot(o: Vec3): Float = x * o.x + y * o.y + z * o.z
    /**
     * The cross product is right-handed: (1,0,0) × (0,1,0) gives (0,0,1).
     */
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length(): Float = sqrt(dot(this))

    /** Unit vector along this one; a zero vector stays [ZERO]. */
    fun normalized(): Vec3 {
        val l = length()
        // Below length 1e-6 the division is skipped, so a zero or near-zero vector never produces
        // NaN.
        return if (l > 1e-6f) Vec3(x / l, y / l, z / l) else ZERO
    }

    /**
     * Keeps x and z and replaces only y.
     */
    fun atY(y: Float) = copy(y = y)

    companion object {
        val ZERO = Vec3(0f, 0f, 0f)
        val UP = Vec3(0f, 1f, 0f)
    }
}
