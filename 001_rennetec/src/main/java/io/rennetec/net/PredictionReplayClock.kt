package io.rennetec.net

import kotlin.collections.ArrayDeque

/**
 * Prediction lead from acknowledged inputs. The target is the narrowest lead
 * observed over the recent rolling window of acks, never the high-water mark.
 */
internal class PredictionReplayClock {
    private data class Observation(val tick: Long, val offset: Long)

    private val observations = ArrayDeque<Observation>()
    private var lastAck = 0L

    fun stepsAfter(serverTick: Long, ack: Long, newestInput: Long, pendingCount: Int): Int {
        // Before any input is acknowledged there is no lead to measure, so every pending input is
        // replayed.
        if (ack <= 0L) return pendingCount
        if (ack > lastAck) {
            // Only a newer ack adds an observation; repeated or stale acks leave the window
            // unchanged.
            observations += Observation(serverTick, serverTick - ack)
            lastAck = ack
        }
        // Keep only the last 120 server ticks of observations, but always at least one.
        val oldest = serverTick - 120
        while (observations.size > 1 && observations.first().tick < oldest) observations.removeFirst()
        val tightestOffset = observations.minOf { it.offset }
        // Example: newestInput 110, tightest offset 4, serverTick 100 gives 14 steps, clamped to
        // 0..pendingCount.
        return (newestInput + tightestOffset - serverTick).coerceIn(0L, pendingCount.toLong()).toInt()
    }
}
