/*
 * Sends each input sample for one session, over the client's fast lane when it is open and takes
 * the frame, otherwise over the bound connection under the write lock. Both envelopes carry the
 * decoder's current snapshot acknowledgement. The recentSent deque lives across calls, so each
 * lane envelope repeats up to two earlier samples. Failures other than cancellation end the
 * session only while its epoch is current.
 */
package io.rennetec.net

import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.withLock

internal class NetClientInputSender(
    private val client: NetClient,
    private val recentSent: ArrayDeque<ClientInput>,
    private val snapshots: SnapshotDecoder,
    private val epoch: Int,
    private val target: GameConnection,
) : suspend (ClientInput) -> Unit {
    override suspend fun invoke(sample: ClientInput) {
        try {
            // Prefer the fast lane while it is open; fall back to the reliable connection when nothing went out on it.
            // The lane envelope also carries the most recently sent samples.
            var sentOnLane = false
            client.fastLane?.let { lane ->
                if (lane.isOpen) {
                    // The history is encoded before this sample is appended, so it holds only
                    // earlier samples; a false return leaves sentOnLane false and the reliable
                    // path sends instead.
                    sentOnLane = lane.send(
                        Codec.encode(
                            ClientEnvelope(snapshotAck = snapshots.acknowledgement, recentInputs = recentSent.toList(), input = sample),
                        ),
                    )
                    // Remember when a frame last went out on the fast lane.
                    if (sentOnLane) client.lastLaneSendMs = nowMs()
                }
            }
            // The history is trimmed to the last two samples, e.g. after samples 1, 2 and 3 only 2
            // and 3 remain.
            recentSent.addLast(sample)
            while (recentSent.size > 2) recentSent.removeFirst()
            if (!sentOnLane) client.writeLock.withLock {
                // The second argument is true whenever the sample carries an action, held or just
                // pressed.
                target.send(Codec.encode(ClientEnvelope(snapshotAck = snapshots.acknowledgement, input = sample)), sample.action || sample.actionPressed)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a stopped coroutine is not reported as a lost
            // connection.
            throw cancelled
        } catch (error: Exception) {
            // Only the current connect generation may report a disconnect; failures from a
            // superseded attempt are dropped.
            if (epoch == client.connectGeneration) {
                client._state.value = NetState.Disconnected("Connection interrupted. Please reconnect.")
                target.close()
            }
        }
    }
}
