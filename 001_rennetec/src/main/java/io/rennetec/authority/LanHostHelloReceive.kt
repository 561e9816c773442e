/*
 * getOrNull turns both a normal close and a close with a cause into null, so a caller cannot tell
 * the two apart; cancellation of the caller still propagates.
 */
package io.rennetec.authority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Yields the next inbound message, or null once the channel is closed or failed, so callers stop
 * on null.
 */
internal class LanHostHelloReceive(
    private val inbound: ReceiveChannel<ByteArray>,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? =
        inbound.receiveCatching().getOrNull()
}
