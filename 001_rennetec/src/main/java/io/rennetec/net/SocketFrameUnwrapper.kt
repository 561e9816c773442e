/*
 * Turns a channel receive result into its frame bytes, and turns a failure or a closed channel
 * into null.
 */
package io.rennetec.net

import kotlinx.coroutines.channels.ChannelResult

internal class SocketFrameUnwrapper : suspend (ChannelResult<ByteArray>) -> ByteArray? {

    /**
     * A failed or closed channel result yields null instead of throwing.
     */
    override suspend fun invoke(result: ChannelResult<ByteArray>): ByteArray? = result.getOrNull()
}
