/*
 * Sends one fast-lane offer string as the rtcOffer field of a ClientEnvelope over the connection
 * given at construction.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class FastLaneOfferSender(
    private val client: NetClient,
    private val socket: GameConnection,
    private val offer: String
) : suspend (CoroutineScope) -> Unit {

    // Sends the fast-lane offer under the client's write lock; failures are swallowed.
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching discards any exception from locking, encoding or sending, so a failed offer
        // never propagates into the calling scope.
        scope.runCatching {
            // Holding writeLock serialises this send with other sends taking the same lock.
            client.writeLock.withLock {
                // Encoding runs inside the lock, so the lock covers both building the envelope and
                // sending it.
                socket.send(Codec.encode(ClientEnvelope(rtcOffer = offer)))
            }
        }
    }
}
