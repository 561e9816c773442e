/*
 * Measures combat action latency in milliseconds: begin opens a sample, optionally backdated to a
 * recent input edge, presented stamps time to visible feedback, resolve stamps confirmation with
 * an accepted or rejected outcome, and expire closes samples still pending. All samples share one
 * deque capped at 128, oldest dropped first. stats reports nearest-rank 95th percentiles overall
 * and per key prefix.
 */
package io.rennetec.net

import kotlin.time.TimeSource

/** Records per-key timing samples and reports 95th-percentile latencies,
 * overall and separately for "a:" and "p:" keys. */
class CombatTiming(private val now: () -> Double = clock()) {
    // outcome: 0 pending, 1 accepted, 2 rejected, 3 expired
    private data class Sample(
        val key: String,
        val start: Double,
        var feedback: Double? = null,
        var confirmation: Double? = null,
        var outcome: Int = 0,
    )

    private val samples = ArrayDeque<Sample>()
    private var trigger: Double? = null
    private var down = false

    fun input(action: Boolean, pressed: Boolean) {
        // A new trigger time is taken on any press or change of action state; holding action true
        // without a new press keeps the earlier time.
        if (pressed || action != down) trigger = now()
        down = action
    }

    fun begin(key: String, useTrigger: Boolean = false) {
        val time = now()
        // Backdates only when the trigger is 0 to 250 ms old: trigger 1000 with begin at 1180
        // gives start 1000, with begin at 1300 gives start 1300.
        val start = if (useTrigger) trigger?.takeIf { time - it in 0.0..250.0 } ?: time else time
        // Cleared so one input edge backdates at most one sample.
        if (useTrigger) trigger = null
        samples.addLast(Sample(key, start))
        while (samples.size > 128) samples.removeFirst()
    }

    fun presented(keys: Set<String>) {
        val time = now()
        // Only the first presentation counts; samples already stamped or closed are skipped.
        samples.filter { it.key in keys && it.feedback == null && it.outcome == 0 }
            .forEach { it.feedback = (time - it.start).coerceAtLeast(0.0) }
    }

    fun resolve(key: String, accepted: Boolean) {
        // With duplicate pending keys, the newest sample is resolved.
        samples.lastOrNull { it.key == key && it.outcome == 0 }?.let {
            it.confirmation = (now() - it.start).coerceAtLeast(0.0)
            it.outcome = if (accepted) 1 else 2
        }
    }

    fun expire(keys: Set<String>) {
        samples.filter { it.outcome == 0 && it.key in keys }.forEach { it.outcome = 3 }
    }

    fun expireAll() {
        samples.filter { it.outcome == 0 }.forEach { it.outcome = 3 }
    }

    fun stats(): CombatTimingStats {
        fun p95(values: List<Double>): Int = if (values.isEmpty()) 0
            else values.sorted()[kotlin.math.ceil(values.size * 0.95).toInt() - 1].toInt()
        fun feedbackFor(prefix: String) =
            p95(samples.filter { it.key.startsWith(prefix) }.mapNotNull { it.feedback })
        fun confirmationFor(prefix: String) = p95(
            samples.filter { it.key.startsWith(prefix) && it.outcome == 1 }
                .mapNotNull { it.confirmation },
        )
        return CombatTimingStats(
            samples.size,
            p95(samples.mapNotNull { it.feedback }),
            p95(samples.filter { it.outcome == 1 }.mapNotNull { it.confirmation }),
            samples.count { it.outcome == 1 }, samples.count { it.outcome == 2 },
            samples.count { it.outcome == 3 },
            feedbackFor("a:"), confirmationFor("a:"),
            feedbackFor("p:"), confirmationFor("p:"),
        )
    }

    companion object {
        private fun clock(): () -> Double {
            val origin = TimeSource.Monotonic.markNow()
            return { origin.elapsedNow().inWholeNanoseconds / 1_000_000.0 }
        }
    }
}
