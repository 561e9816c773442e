package io.rennetec.authority

/** Tracks, per seat, how many ticks old its latest movement was when it
 *  arrived, and reports that delay while the sample is still recent.
 *
 *  Works entirely in tick space. */
class CombatViewTiming {
    private data class Sample(val receivedTick: Long, val delay: Int)
    /**
     * Not synchronised; callers must keep access on one thread.
     */
    private val samples = mutableMapOf<Int, Sample>()

    /** Remember [seat]'s latest movement received during [serverTick], with
     *  its arrival age in ticks, capped at [JITTER_GAP_CAP]. Invalid or too
     *  old view ticks count as no delay. */
    fun accept(seat: Int, serverTick: Long, viewTick: Long) {
        val age = when {
            // A view tick from the future or below zero gets age -1, which falls outside the
            // accepted range below.
            viewTick < 0L || viewTick > serverTick -> -1L
            else -> serverTick - viewTick
        }
        /**
         * Ages 0 to 18 count; 19 or more gives 0. Example: server 100, view 92 gives age 8, capped
         * to 6.
         */
        val delay = if (age in 0..<MAX_AGE.toLong()) age.toInt().coerceAtMost(JITTER_GAP_CAP) else 0
        /**
         * Overwrites any earlier sample, so only the newest movement per seat counts.
         */
        samples[seat] = Sample(serverTick, delay)
    }

    /** Each seat's recent arrival age, or zero if stale. */
    fun delaysAt(serverTick: Long): Map<Int, Int> = samples.mapValues { (_, sample) ->
        val age = serverTick - sample.receivedTick
        // A sample stays reported for ticks received+0 through received+6; earlier server ticks
        // also give 0.
        if (age in 0..<HORIZON.toLong()) sample.delay else 0
    }

    /** Drop a seat that left the cohort. */
    fun forget(seat: Int) { samples.remove(seat) }

    fun clear() = samples.clear()

    private companion object {
        const val JITTER_GAP_CAP = 6
        const val MAX_AGE = 19
        const val HORIZON = 7
    }
}
