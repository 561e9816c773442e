package io.rennetec.net

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Presentation delay for remote entities, derived from snapshot arrival timing.
 * In measured mode the delay follows the arrival jitter estimate; otherwise it
 * is a static baseline plus recent lateness, optionally shrunk after clean
 * stretches when the config is adaptive.
 *
 * Public surface: `seconds` (the delay) and `jitterMs` (HUD readout).
 */
class SnapshotBuffer(
    snapshotRate: Int,
    private val config: PresentationConfig = PresentationConfig(),
) {
    /**
     * Rates below 1 are treated as 1 so the interval stays finite; at 20 snapshots per second it
     * is 0.05 s.
     */
    private val interval = 1.0 / snapshotRate.coerceAtLeast(1)

    /** Configured depth in intervals, clamped between the configured minimum
     * and 150 ms. */
    private val baseline =
        (config.intervals * interval).coerceIn(config.minimumSeconds, 0.15)

    /** Lowest delay the adaptive shrink may reach: two intervals or 50 ms,
     * whichever is larger, but never above the baseline. */
    private val cleanFloor = minOf(baseline, maxOf(0.05, 2 * interval))

    /** Nominal stream arrival gap. */
    private val nominalGap = interval

    private val jitter = ArrivalJitter(percentile = config.percentile)

    /** Lower bound for the measured target: one interval plus 8 ms. */
    private val floor = interval + 0.008

    /**
     * Measured mode starts from the baseline until later samples move it.
     */
    private var measured = baseline
    private var cleanSeconds = 0.0
    private var reduction = 0.0
    private var lateSeconds = 0.0

    /** Presentation delay in seconds; capped at 200 ms outside measured mode. */
    val seconds: Double
        get() = if (config.measured) measured
        else (baseline - reduction + lateSeconds).coerceAtMost(0.2)

    /** Queueing delay estimate in ms, for the HUD. */
    val jitterMs: Int get() = (jitter.queueingDelay * 1000).toInt()

    private var lastArrival = Double.NaN
    private var lastTick = Long.MIN_VALUE

    fun observe(arrivalSeconds: Double, tick: Long, tickRate: Int) {
        val rate = tickRate.coerceAtLeast(1)
        val serverSeconds = tick.toDouble() / rate
        val prevArrival = lastArrival
        val prevTick = lastTick
        // The reference is replaced before any check, so a discontinuity or an ignored tick still
        // becomes the base for the next gap.
        lastArrival = arrivalSeconds
        lastTick = tick

        // First observation: nothing to compare against yet.
        if (prevTick == Long.MIN_VALUE || prevArrival.isNaN()) {
            jitter.observe(arrivalSeconds, serverSeconds)
            return
        }

        // A negative gap or one above five seconds is a discontinuity:
        // restart the jitter estimate from this sample.
        val elapsed = arrivalSeconds - prevArrival
        val discontinuity = elapsed > DISCONTINUITY_SECONDS || elapsed < 0
        if (discontinuity) {
            jitter.reset()
            jitter.observe(arrivalSeconds, serverSeconds)
            return
        }

        // Stale or duplicate ticks are ignored.
        val tickGap = tick - prevTick
        if (tickGap <= 0L) return

        jitter.observe(arrivalSeconds, serverSeconds)

        if (config.measured) {
            val target = (floor + jitter.queueingDelay + SAFETY_SECONDS)
                .coerceIn(floor, CEILING_SECONDS)

            // Rise immediately, decay exponentially; decay is faster while
            // the jitter estimate is still warming up.
            val tau = if (jitter.samples < WARMUP_SAMPLES) WARMUP_TAU_SECONDS
                else RELEASE_TAU_SECONDS
            // Example of the decay: measured 0.12, target 0.08, elapsed 0.05, tau 3 gives a factor
            // of about 0.0165, so measured drops to about 0.1193.
            measured = if (target > measured) target
                else measured + (target - measured) * (1 - exp(-elapsed / tau))
            return
        }

        // Example: a tick gap of 3 at 60 ticks per second expects 0.05 s; an arrival 0.07 s after
        // the previous one is 0.02 s late.
        val expected = tickGap.toDouble() / rate
        // How much later than the tick gap predicts this snapshot arrived,
        // clamped to 100 ms; early arrivals count as zero.
        val late = (elapsed - expected).coerceIn(0.0, 0.1)

        if (config.adaptive) {
            // Elapsed wall time, capped at 250 ms, counts towards the clean
            // stretch.
            val step = elapsed.coerceIn(0.0, 0.25)
            // A tick gap longer than 1.5 snapshot intervals counts as a gap even when the arrival
            // is on time.
            if (late > 0.008 || expected > nominalGap * 1.5) {
                // Late or gapped arrival: restart the clean stretch and drop
                // the reduction.
                cleanSeconds = 0.0
                reduction = 0.0
            } else {
                cleanSeconds += step
                if (cleanSeconds > 5.0) {
                    // After 5 s clean, the reduction grows by 1 ms per clean second; with a
                    // baseline of 0.15 and a floor of 0.1, it reaches its 0.05 cap after another
                    // 50 s.
                    reduction = min(baseline - cleanFloor, reduction + step * 0.001)
                }
            }
            // Lateness jumps up immediately and decays by 2% per snapshot.
            lateSeconds = max(late, lateSeconds * 0.98)
            return
        }

        lateSeconds = max(late, lateSeconds * 0.98)
    }

    private companion object {
        /** Margin added on top of the floor and queueing delay. */
        const val SAFETY_SECONDS = 0.005

        /** Upper bound for the measured delay. */
        const val CEILING_SECONDS = 0.25

        /** Decay time constant after warm-up. */
        const val RELEASE_TAU_SECONDS = 3.0

        const val WARMUP_SAMPLES = 64

        /** Decay time constant during warm-up. */
        const val WARMUP_TAU_SECONDS = 0.5

        const val DISCONTINUITY_SECONDS = 5.0
    }
}
