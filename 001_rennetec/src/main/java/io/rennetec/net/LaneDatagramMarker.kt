/*
 * A suspend transform for datagrams that records in a shared flag that fast-lane traffic has
 * arrived.
 */
package io.rennetec.net

import java.util.concurrent.atomic.AtomicReference

internal class LaneDatagramMarker(
    private val fromLane: AtomicReference<Boolean?>
) : suspend (ByteArray) -> ByteArray {

    // Marks the bytes as having arrived over the fast lane and passes them through.
    override suspend fun invoke(bytes: ByteArray): ByteArray {
        // Set to true on every call; this closure never resets it to false or null.
        fromLane.set(true)
        // The same array comes back unchanged.
        return bytes
    }
}
