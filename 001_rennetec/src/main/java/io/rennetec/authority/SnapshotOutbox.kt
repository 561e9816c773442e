package io.rennetec.authority

import io.rennetec.net.ServerSnapshot
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Latest-state transport for authority snapshots.
 *
 * Old world states are never queued: only the latest offered snapshot is kept and is overwritten
 * by the next one. Events of a snapshot that was not yet written are carried over into the next
 * snapshot of the same round (deduplicated by id, at most the last 256).
 *
 * The writer receives [ServerSnapshot] values on its own coroutine in [scope].
 */
internal class SnapshotOutbox(
    scope: CoroutineScope,
    private val write: suspend (ServerSnapshot) -> Unit,
) {
    private val pending = AtomicReference<ServerSnapshot?>(null)
    private val closed = AtomicBoolean(false)
    private val wake = Channel<Unit>(capacity = Channel.CONFLATED)
    private val job = scope.launch {
        for (unused in wake) {
            // A wake-up with nothing pending is skipped, since one write may already have consumed
            // snapshots signalled by several offers.
            val snapshot = pending.getAndSet(null) ?: continue
            write(snapshot)
        }
    }

    fun offer(snapshot: ServerSnapshot) {
        if (closed.get()) return
        while (true) {
            val previous = pending.get()
            val merged = if (previous != null && previous.roundId == snapshot.roundId) {
                // Same round: the newer snapshot replaces the old state but keeps its unsent
                // events; distinctBy keeps the first copy of each id, and takeLast caps the list
                // at the newest 256.
                snapshot.copy(events = (previous.events + snapshot.events).distinctBy { it.id }.takeLast(256))
            } else {
                snapshot
            }
            // Retries when another offer or the writer changed the slot in between, so no merged
            // events are lost to a race.
            if (pending.compareAndSet(previous, merged)) break
        }
        // Sent after the slot is set; the conflated channel holds at most one wake-up, so repeated
        // offers never block or pile up.
        wake.trySend(Unit)
    }

    fun close() {
        closed.set(true)
        // Dropping the pending snapshot means nothing offered before close is written afterwards.
        pending.set(null)
        wake.close()
        job.cancel()
    }
}
