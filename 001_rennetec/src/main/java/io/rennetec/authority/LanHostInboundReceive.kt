/*
 * Suspends until a message arrives or the channel closes; the result holds the bytes, or reports
 * closed with exceptionOrNull giving the cause when there is one.
 */
package io.rennetec.authority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Unlike the first-message variant, this hands back the full ChannelResult so callers can tell a
 * close from a failure.
 */
internal class LanHostInboundReceive(
    private val inbound: ReceiveChannel<ByteArray>,
) : suspend (CoroutineScope) -> ChannelResult<ByteArray> {
    override suspend fun invoke(scope: CoroutineScope): ChannelResult<ByteArray> =
        inbound.receiveCatching()
}
