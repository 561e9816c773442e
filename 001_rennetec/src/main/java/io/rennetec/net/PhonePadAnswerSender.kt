/*
 * Runs as a suspend callback after a fast-lane peer has tried to build an answer. It reads the
 * client's socket at send time rather than holding its own reference, so it always uses whichever
 * session is current.
 */
package io.rennetec.net

import io.ktor.websocket.Frame

import kotlinx.coroutines.CoroutineScope

/** Sends our SDP answer back over the relay, or closes the created peer when there is none. */
internal class PhonePadAnswerSender(
    private val sdp: String?,
    private val created: FastLanePeer,
    private val client: PhonePadClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an answer the peer can never finish negotiating, so it is closed here rather
        // than left open.
        if (sdp == null) {
            created.close()
            return
        }
        try {
            // If the socket is already gone, the answer is silently dropped.
            val session = client.socket ?: return
            // The answer is framed by PhonePadProtocol.sdp as kind "answer" and goes out as one
            // text frame.
            session.send(Frame.Text(PhonePadProtocol.sdp("answer", sdp)))
        } catch (e: Throwable) {
            // A failed send is ignored.
        }
    }
}
