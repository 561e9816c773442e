/*
 * Blends one coordinate between two samples on a cubic Hermite curve, with slopes taken from each
 * sample's velocity times the gap. A zero-time or tiny gap blends linearly, and the result stays
 * between the endpoints.
 */
package io.rennetec.net

/**
 * Cubic Hermite interpolation with a zero-slope reversal guard, clamped between the
 * endpoints. Velocity is world units/s.
 */
fun interpolateRemotePosition(
    from: Float,
    to: Float,
    fromVelocity: Float,
    toVelocity: Float,
    seconds: Float,
    alpha: Float,
): Float {
    val t = alpha.coerceIn(0f, 1f)
    val delta = to - from
    if (seconds <= 0f || kotlin.math.abs(delta) < 1e-4f) return from + delta * t

    fun tangent(velocity: Float): Float {
        val raw = velocity * seconds
        // A velocity pointing against the gap gets a flat slope, and slopes are capped at three
        // times the gap.
        if (raw * delta <= 0f) return 0f
        val limit = kotlin.math.abs(delta) * 3f
        return raw.coerceIn(-limit, limit)
    }

    val m0 = tangent(fromVelocity)
    val m1 = tangent(toVelocity)
    val t2 = t * t
    val t3 = t2 * t
    val value = (2f * t3 - 3f * t2 + 1f) * from +
        (t3 - 2f * t2 + t) * m0 +
        (-2f * t3 + 3f * t2) * to +
        (t3 - t2) * m1
    return value.coerceIn(minOf(from, to), maxOf(from, to))
}
