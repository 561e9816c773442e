/*
 * Turns frame durations into whole 60 Hz steps, keeping the remainder for interpolation.
 */
package io.rennetec.net

internal class PredictionFrameClock {
    private var accumulator = 0.0

    var steps = 0
        private set

    var skippedSteps = 0
        private set

    val alpha: Float
        get() = (accumulator * 60).toFloat().coerceIn(0f, 1f)

    // Fixed 60 Hz steps, at most 4 per frame; the rest are reported as skipped.
    fun advance(seconds: Float) {
        accumulator += seconds.coerceIn(0f, 0.25f).toDouble()
        // The 1e-7 nudge stops a near-whole sum truncating one step short.
        val due = ((accumulator + 1e-7) * 60).toInt()
        steps = minOf(due, 4)
        skippedSteps = due - steps
        // Example: 0.1 s gives due 6, steps 4, skipped 2.
        accumulator = (accumulator - due / 60.0)
            .coerceAtLeast(0.0)
    }

    fun reset() {
        accumulator = 0.0
        steps = 0
        skippedSteps = 0
    }
}
