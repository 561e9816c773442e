/*
 * Sends each closing seat a bye and then closes it, using the same reason and graceful flag for
 * every seat.
 */
package io.rennetec.authority

import io.rennetec.net.ServerBye
import io.rennetec.net.ServerEnvelope

import kotlinx.coroutines.CoroutineScope

internal class RoomShutdown(
    private val closing: List<Seat>,
    private val reason: String,
    private val graceful: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each seat gets a ServerBye before its close, so the client learns the reason and whether the
     * stop was graceful.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each send and close is awaited before the next seat starts, so seats are handled
        // strictly in list order.
        for (seat in closing) {
            seat.send(
                ServerEnvelope(
                    bye = ServerBye(reason = reason, graceful = graceful),
                ),
            )
            // Closing after sending matters, since a closed seat cannot deliver the bye.
            seat.close(reason)
        }
    }
}
