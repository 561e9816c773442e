/*
 * Round-trips one client envelope and one server envelope through Codec and expects equal objects
 * back. Each envelope fills several optional parts at once: hello, input and snapshotAck on the
 * client side, snapshot and bye on the server side. The codec must therefore carry those parts
 * side by side in a single message.
 */
package io.rennetec.net

import io.rennetec.game.KartTeam
import io.rennetec.game.MatchPhase
import kotlin.test.Test
import kotlin.test.assertEquals

class CodecTest {
    @Test
    fun clientAndServerEnvelopesRoundTrip() {
        val up = ClientEnvelope(
            hello = ClientHello(displayName = "Ann", intent = PlayIntent.JOIN, roomCode = "AB2C", resumeToken = "t"),
            input = ClientInput(tick = 7, throttle = 1f, steer = -0.5f, action = true, actionPressed = true, actionId = 7, viewTick = 3),
            snapshotAck = SnapshotAck(tick = 5, roundId = 2),
        )
        assertEquals(up, Codec.decodeClient(Codec.encode(up)))
        val down = ServerEnvelope(
            snapshot = ServerSnapshot(
                tick = 9, ackedInputTick = 7, phase = MatchPhase.Live, matchTimeSec = 1f,
                matchTimeRemainingSec = 179f, overtimeRemainingSec = 30f, openingCountdownSec = 0f, matchOver = false,
                mines = listOf(NetMine(id = 4, ownerId = 1, team = KartTeam.entries[1], x = 2f, y = 3f, armTimer = 0.5f)),
            ),
            bye = ServerBye("room closed"),
        )
        assertEquals(down, Codec.decodeServer(Codec.encode(down)))
    }
}
