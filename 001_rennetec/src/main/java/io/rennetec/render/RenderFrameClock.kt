/*
 * Turns timestamps into frame deltas: the first call returns 0, and later gaps clamp to 0..0.25 s
 * (1.0 then 1.6 gives 0.25).
 */
package io.rennetec.render

internal class RenderFrameClock {
    private var previousTimeSeconds: Double? = null

    fun advance(timeSeconds: Double): Float {
        val previous = previousTimeSeconds
        previousTimeSeconds = timeSeconds
        if (previous == null) return 0f
        return (timeSeconds - previous).coerceIn(0.0, 0.25).toFloat()
    }
}
