package io.rennetec.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Queues input samples and sends them through [write] from ONE [scope]
 * coroutine, so samples can never reorder on the wire. Whatever has piled up
 * while a write was in flight is merged into a single sample before the next
 * write.
 */
internal class InputOutbox(
    scope: CoroutineScope,
    private val write: suspend (ClientInput) -> Unit,
) {
    // Bounded buffer of 64 samples; offers beyond that are rejected.
    private val samples = Channel<ClientInput>(64)

    private val job: Job = scope.launch {
        for (first in samples) {
            // Drain everything already queued. Within the same round the newest
            // sample wins but keeps any action press seen in between; a new
            // round replaces the merged sample outright.
            var latest = first
            // tryReceive never suspends, so this loop merges only what is already buffered and
            // hands the result to write without waiting for more samples.
            var result = samples.tryReceive()
            while (result.isSuccess) {
                val next = result.getOrThrow()
                latest = when {
                    // A sample from another round drops the merged state, so a press from an old
                    // round never carries into a new one.
                    next.roundId != latest.roundId -> next
                    else -> next.copy(
                        actionPressed = latest.actionPressed ||
                            next.actionPressed ||
                            (next.action && !latest.action),
                        viewTick = coalescedActionViewTick(
                            latest,
                            next,
                        ),
                    )
                }
                result = samples.tryReceive()
            }
            // write suspends; samples offered meanwhile pile up in the channel and are merged on
            // the next pass, never sent one by one.
            write(latest)
        }
    }

    /** Enqueues without suspending; returns false when the buffer is full or
     *  the outbox is closed. */
    fun offer(input: ClientInput): Boolean = samples.trySend(input).isSuccess

    fun close() {
        // The channel is cancelled first so later offers fail and queued samples are dropped;
        // cancelling the job then stops a write in flight.
        samples.cancel()
        job.cancel()
    }
}
