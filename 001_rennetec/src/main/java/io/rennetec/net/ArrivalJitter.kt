package io.rennetec.net

import kotlin.math.ceil

/**
 * Estimates how much a snapshot is spending in **network jitter buffers** by comparing its
 * arrival time to the send time the host echoes back ([WsIn.State.serverSeconds]).
 *
 * Every router between host and client adds a varying delay, so later arrivals show *increasing*
 * offsets, and a burst shows up as a wave of offsets that climb, peak, and then fall again as the
 * backlog drains.
 *
 * Therefore a quiet connection pins the **minimum** offset (the floor, with no queue in front of
 * the packet) and any running offset **above** it is queueing delay, rising and falling with the
 * burst itself. A recent minimum is used rather than an all-time one so clock skew drifting across
 * a long session can't masquerade as permanent jitter.
 *
 * @param windowSeconds          How far back the baseline minimum remembers.
 * @param percentile            Which order statistic of the windowed offsets to report. Near the
 *                               median, almost every frame seen during a burst is "queued" so the
 *                               estimate rides the whole rise; near the peak it is insensitive to a
 *                               single clumped pair.
 */
class ArrivalJitter(
    private val windowSeconds: Double = WINDOW_SECONDS,
    private val percentile: Double = DEFAULT_PERCENTILE,
) {
    // Ring of recent (arrivalSeconds, offset) samples. Fixed capacity, no per-snapshot allocation.
    private val times = DoubleArray(CAPACITY)
    private val offsets = DoubleArray(CAPACITY)
    private var head = 0
    private var size = 0

    /** Scratch for the percentile pick, reused so measuring stays allocation-free. */
    private val scratch = DoubleArray(CAPACITY)

    /** Current estimate of jitter-buffer queueing delay, in seconds. Zero until two samples exist. */
    var queueingDelay: Double = 0.0
        private set

    /** Number of samples in the baseline window (≤ [CAPACITY]). */
    val samples: Int get() = size

    /**
     * Record one arrival.
     *
     * @param arrivalSeconds Local clock instant the snapshot was received.
     * @param serverSeconds Host instant it was sent (the echoed `serverSeconds`).
     */
    fun observe(arrivalSeconds: Double, serverSeconds: Double) {
        // Free the oldest slot first; otherwise the write slot below, (head + size) % CAPACITY,
        // would land on head while size still counts it.
        if (size == CAPACITY) drop() // ring full: overwrite the oldest
        val slot = (head + size) % CAPACITY
        times[slot] = arrivalSeconds
        offsets[slot] = arrivalSeconds - serverSeconds
        size++
        // Keep only what the windowed baseline needs.
        while (size > 1 && arrivalSeconds - times[head] > windowSeconds) drop()
        // Recomputed on every arrival. With a single sample the offset minus itself gives 0.
        queueingDelay = percentile()
    }

    /** Drop the history. */
    fun reset() {
        // The arrays are left as they are; with size 0 nothing in them is read again.
        head = 0
        size = 0
        queueingDelay = 0.0
    }

    private fun drop() {
        head = (head + 1) % CAPACITY
        size--
    }

    /**
     * The [percentile] of the windowed offsets above the window's floor — 0 on a quiet connection,
     * rising and falling with the queue depth of a congestion burst.
     */
    private fun percentile(): Double {
        // The window minimum is the floor, so a constant clock offset between host and client
        // cancels out and a quiet connection reports 0.
        var baseline = Double.MAX_VALUE
        for (i in 0 until size) {
            val o = offsets[(head + i) % CAPACITY]
            if (o < baseline) baseline = o
        }
        for (i in 0 until size) scratch[i] = offsets[(head + i) % CAPACITY] - baseline
        // Only the first size entries are sorted; leftovers past them from earlier calls are never
        // read.
        scratch.sort(0, size)
        // Example: 8 samples at 0.75 gives ceil(6.0) = 6, so scratch[5]. The clamp keeps a
        // percentile of 0 from producing rank 0.
        val rank = ceil(size * percentile).toInt().coerceIn(1, size)
        return scratch[rank - 1]
    }

    private companion object {
        const val WINDOW_SECONDS = 4.0
        const val CAPACITY = 256

        /** See [ArrivalJitter] on why a low percentile keeps pace with a whole burst. */
        const val DEFAULT_PERCENTILE = 0.75
    }
}
