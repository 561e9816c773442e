/*
 * Wraps one seat.send, with answer as the envelope's rtcAnswer, in a suspend block, so the send
 * can run in the scope it is given.
 */
package io.rennetec.authority

import io.rennetec.net.ServerEnvelope

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the open-fast-lane answer to one seat.
 */
internal class FastLaneAnswerSend(
    private val seat: Seat,
    private val answer: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        seat.send(ServerEnvelope(rtcAnswer = answer))
    }
}
