/*
 * Models a circular hazard that is active only during the opening stretch of each repeating cycle.
 * Elapsed time plus phase is mapped to a 0–1 cycle position, which decides activity and shapes a
 * pulse that drives the visual intensity.
 */
package io.rennetec.game

// A circular arena hazard that erupts on a repeating cycle and launches karts inside it.
data class Geyser(
    val centerX: Float,
    val centerZ: Float,
    val radius: Float = GameConstants.GEYSER_DEFAULT_RADIUS,
    val periodSec: Float = GameConstants.GEYSER_DEFAULT_PERIOD,
    val activeSec: Float = GameConstants.GEYSER_DEFAULT_ACTIVE,
    val phaseSec: Float = 0f,
    val launchSpeed: Float = GameConstants.GEYSER_DEFAULT_LAUNCH,
) {
    val center: Vector2 get() = Vector2(centerX, centerZ)

    fun contains(position: Vector2): Boolean {
        val dx = position.x - centerX
        val dz = position.y - centerZ
        return dx * dx + dz * dz <= radius * radius
    }

    fun isActiveAt(elapsedSec: Float): Boolean {
        if (periodSec <= 0f || activeSec <= 0f) return false
        val cycleTime = cyclePositionAt(elapsedSec) * periodSec
        // An activeSec longer than periodSec is capped to the period, so in that case the geyser
        // reads as active for the whole cycle.
        return cycleTime < minOf(activeSec, periodSec)
    }

    fun cyclePositionAt(elapsedSec: Float): Float {
        if (periodSec <= 0f) return 0f
        // Kotlin's % keeps the sign of the dividend, so negative remainders are shifted up by one
        // period. For example, elapsed -1 with period 4 wraps to 3, which gives position 0.75.
        val wrapped = ((elapsedSec + phaseSec) % periodSec).let { if (it < 0f) it + periodSec else it }
        return wrapped / periodSec
    }

    fun intensityAt(elapsedSec: Float): Float {
        val pulse = pulseAt(elapsedSec)
        // An idle geyser has a pulse of 0 and so returns just the simmer baseline.
        return GameConstants.GEYSER_VISUAL_SIMMER + pulse * 0.32f
    }

    fun pulseAt(elapsedSec: Float): Float {
        if (!isActiveAt(elapsedSec)) return 0f
        val active = minOf(activeSec, periodSec)
        val activeTime = cyclePositionAt(elapsedSec) * periodSec
        val progress = activeTime / active
        // Ramps up over the first quarter of the eruption, then eases down to 40%.
        return if (progress < 0.25f) progress / 0.25f else 1f - ((progress - 0.25f) / 0.75f) * 0.6f
    }
}
