package io.rennetec.authority

import io.rennetec.net.ClientEnvelope
import io.rennetec.net.Codec
import io.rennetec.net.GameConnection
import io.rennetec.net.ServerEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The in-process "network" link. The client talks exactly as it would to a remote host —
 * bytes in, bytes out — with no sockets involved.
 */
class LoopbackLink(scope: CoroutineScope) {
    /** bytes the client sends → delivered to the host */
    val inbound: Channel<ByteArray> = Channel(256)

    /** bytes the host sends → delivered to the client. */
    internal val outbound: Channel<ByteArray> = Channel(256)

    /**
     * Set by requestLeave and read on close; it is never reset, so the disconnect notice is sent
     * on every later close.
     */
    private var leaving = false

    /** the client's side of the link. */
    val client: GameConnection = object : GameConnection {
        override val incoming: ReceiveChannel<ByteArray> = outbound
        override suspend fun send(bytes: ByteArray, reliable: Boolean) { inbound.send(bytes) }
        override fun requestLeave() { leaving = true }
        override suspend fun close() {
            // a requested leave tells the host before the link closes
            if (leaving) inbound.trySend(Codec.encode(ClientEnvelope(leave = true)))
            // Closing both directions ends the host's inbound reads and the client's incoming
            // stream together.
            inbound.close(); outbound.close()
        }
    }

    /** the host's side of the link. */
    val connection: SeatConnection = object : SeatConnection {
        override val scope: CoroutineScope = scope

        override suspend fun send(envelope: ServerEnvelope) {
            // A send after the outbound channel closed throws; it is swallowed so a departed
            // client never fails the host.
            runCatching { outbound.send(Codec.encode(envelope)) }
        }

        override suspend fun close(reason: String) { outbound.close() }
    }
}
