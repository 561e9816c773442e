/*
 * Drains one seat's lane inbox, decoding each message as a client envelope and passing it to
 * acceptGameplay with the seat and connection id. The for loop ends once the channel is closed and
 * drained; if the channel was closed with a cause, the loop throws it.
 */
package io.rennetec.authority

import io.rennetec.net.Codec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal class LanHostLaneInboxPump(
    private val laneInbox: Channel<ByteArray>,
    private val room: MatchRoom,
    private val seat: Seat,
    private val connectionId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs until the lane inbox is closed; each message is handled in arrival order.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (laneBytes in laneInbox) {
            // A message that fails to decode is dropped and the loop goes on to the next one.
            val envelope = runCatching { Codec.decodeClient(laneBytes) }.getOrNull() ?: continue
            // a seat without a kart (-1) hands no room to the gameplay handler
            acceptGameplay(room.takeIf { seat.kartId != -1 }, seat, envelope, connectionId)
        }
    }
}
