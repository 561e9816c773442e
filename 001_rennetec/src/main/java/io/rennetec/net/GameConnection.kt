package io.rennetec.net

import kotlinx.coroutines.channels.ReceiveChannel

interface GameConnection {
    val incoming: ReceiveChannel<ByteArray>
    /**
     * Sends are reliable unless the caller passes false.
     */
    suspend fun send(bytes: ByteArray, reliable: Boolean = true)
    fun requestLeave()
    suspend fun close()
}
