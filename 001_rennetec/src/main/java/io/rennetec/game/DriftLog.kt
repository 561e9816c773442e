package io.rennetec.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drift log moving along a circular orbit around its home point.
 *
 * Position is derived analytically from the elapsed time, so no per-log state
 * is stored.
 *
 *   position(t) = home + orbitRadius * (cos θ, sin θ),   θ = phase + orbitSpeed * t
 *   heading(t)  = atan2(orientationSign * cos θ, -orientationSign * sin θ)
 */
data class DriftLog(
    val homeX: Float,
    val homeZ: Float,
    val radius: Float,
    val length: Float,
    val orbitRadius: Float = 0f,
    val orbitSpeed: Float = 0f,
    val phase: Float = 0f,
    val seed: Int = 0,
) {
    val home: Vector2
        get() = Vector2(homeX, homeZ)

    /** Log center at simulation time [elapsedSec]. A stationary log returns home. */
    fun positionAt(elapsedSec: Float): Vector2 {
        // Stationary logs ignore orbitSpeed and phase for position, so a zero or negative
        // orbitRadius pins the log at home for every time.
        if (orbitRadius <= 0f) return home.copy()
        val theta = phase + elapsedSec * orbitSpeed
        return Vector2(
            homeX + cos(theta) * orbitRadius,
            homeZ + sin(theta) * orbitRadius,
        )
    }

    /** XZ yaw at [elapsedSec]; a stationary or non-moving log keeps [phase]. */
    fun headingAt(elapsedSec: Float): Float {
        // Below this speed the heading is held at phase. This also keeps the tangent direction
        // from flipping sign when orbitSpeed crosses zero.
        if (orbitRadius <= 0f || abs(orbitSpeed) < 1e-4f) return phase
        val theta = phase + elapsedSec * orbitSpeed
        val sign = if (orbitSpeed >= 0f) 1f else -1f
        // The heading follows the travel direction. For sign +1 the vector is (-sin θ, cos θ), the
        // counter-clockwise tangent. A negative speed reverses both parts so the log faces the
        // other way.
        return atan2(sign * cos(theta), -sign * sin(theta))
    }

    /** Local-axis endpoints in world XZ at [elapsedSec]. */
    fun endpointsAt(elapsedSec: Float): Pair<Vector2, Vector2> {
        val center = positionAt(elapsedSec)
        val axis = Vector2.fromAngle(headingAt(elapsedSec)).scaled(length * 0.5f)
        return (center - axis) to (center + axis)
    }

    /** Contact of a hull at [position] facing [angle] against the log capsule. */
    fun contactAgainst(
        position: Vector2,
        angle: Float,
        elapsedSec: Float = 0f,
    ): BoatHull.Contact? {
        val (a, b) = endpointsAt(elapsedSec)
        return BoatHull.contactCapsule(position, angle, a, b, radius)
    }

    /** Circle-vs-capsule overlap of a hull of [hullRadius] at [position]. */
    fun hits(position: Vector2, hullRadius: Float = 0f, elapsedSec: Float = 0f): Boolean {
        val center = positionAt(elapsedSec)
        val heading = headingAt(elapsedSec)
        val ux = cos(heading)
        val uz = sin(heading)
        val half = length * 0.5f
        val rx = position.x - center.x
        val rz = position.y - center.y
        // Clamping the projection to ±half length turns the segment into a capsule with rounded
        // ends rather than an infinite line.
        val t = (rx * ux + rz * uz).coerceIn(-half, half)
        val dx = rx - ux * t
        val dz = rz - uz * t
        // A negative hull radius counts as zero, so it can never shrink the log's own radius.
        val reach = radius + hullRadius.coerceAtLeast(0f)
        return dx * dx + dz * dz <= reach * reach
    }

    /**
     * Checks [position] against the log at [samples] points spread over one
     * full orbit. A stationary log is checked once.
     */
    fun pathHits(
        position: Vector2,
        hullRadius: Float = 0f,
        samples: Int = 16,
    ): Boolean {
        if (orbitRadius <= 0f || abs(orbitSpeed) < 1e-4f) return hits(position, hullRadius, 0f)
        val step = (2.0 * PI / samples).toFloat()
        for (i in 0 until samples) {
            // Dividing by orbitSpeed turns each angle step into a time, so sample i sits at θ =
            // phase + i·step. A negative speed gives negative times that still cover the whole
            // orbit. If samples is 0 the loop never runs and the result is false.
            if (hits(position, hullRadius, i * step / orbitSpeed)) return true
        }
        return false
    }

    /** Points sampled along one orbit. */
    fun pathSamples(samples: Int = 8): List<Vector2> {
        // These samples use angle directly rather than time, so the direction of orbitSpeed does
        // not affect them.
        if (orbitRadius <= 0f) return listOf(home.copy())
        val step = (2.0 * PI / samples).toFloat()
        return List(samples) { i ->
            val theta = phase + i * step
            Vector2(homeX + cos(theta) * orbitRadius, homeZ + sin(theta) * orbitRadius)
        }
    }
}
