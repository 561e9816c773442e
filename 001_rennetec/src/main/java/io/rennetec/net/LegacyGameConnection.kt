package io.rennetec.net

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * A [GameConnection] over a plain WebSocket. Binary frames are forwarded to
 * [incoming]; after [requestLeave], closing first sends
 * `ClientEnvelope(leave = true)` to the other end.
 */
internal class LegacyGameConnection(
    private val socket: WebSocketSession,
    scope: CoroutineScope
) : GameConnection {
    /**
     * When 128 packets are queued, send suspends the pump until a reader catches up.
     */
    private val packets = Channel<ByteArray>(128)
    override val incoming: ReceiveChannel<ByteArray> = packets
    private var leaving = false

    private val pump: Job = scope.launch {
        try {
            // The pump stops once the socket's incoming ends; the finally then closes packets, so
            // readers of incoming see the end instead of waiting forever.
            for (frame in socket.incoming) {
                if (frame is Frame.Binary) packets.send(frame.readBytes())
            }
        } finally {
            packets.close()
        }
    }

    /**
     * The reliable flag is ignored.
     */
    override suspend fun send(bytes: ByteArray, reliable: Boolean) =
        socket.send(Frame.Binary(true, bytes))

    // The leave message itself is sent in close().
    override fun requestLeave() {
        leaving = true
    }

    /**
     * Leave is sent before the socket closes, since it cannot be sent after; a failed send or
     * close is ignored so cleanup still runs.
     */
    override suspend fun close() {
        if (leaving) runCatching {
            socket.send(Frame.Binary(true, Codec.encode(
                ClientEnvelope(leave = true))))
        }
        runCatching { socket.close() }
        pump.cancel()
        packets.close()
    }
}
