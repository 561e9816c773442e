/*
 * Starts the stub server on a free port and drives three OnlineSession clients through it. A host
 * creates a room, a stranger with a wrong code is refused, and a guest joins with the host's code.
 * Every wait watches a session's state flow under a 10 s timeout, so a broken step fails instead
 * of hanging. The host's bot count and start command must reach the guest before it plays 90
 * frames and reports a nonzero update rate.
 */
package io.rennetec.net

import io.rennetec.game.ArenaRoster
import io.rennetec.game.PlayerInput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.stubServer

class OnlineRoomTest {
    private fun hello(intent: String, code: String = "") = ClientHello(
        displayName = "P$intent", intent = intent, roomCode = code, contentFingerprint = ArenaRoster.contentFingerprint,
    )

    @Test
    fun roomIsCreatedJoinedByCodeStartedAndPlayed() = runBlocking {
        // Port 0 lets the system pick a free port. The actual port is read back from the resolved
        // connector.
        val server = stubServer(0).start()
        val url = "ws://127.0.0.1:${server.engine.resolvedConnectors().first().port}/play"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val host = OnlineSession(url, hello(PlayIntent.CREATE), scope).also { it.connect() }
        val code = withTimeout(10_000) { host.state.first { it is NetState.InRoom } as NetState.InRoom }.room.code
        // The stranger's code always differs from the host's: ZZZZ, or YYYY if the host happened
        // to get ZZZZ.
        val stranger = OnlineSession(url, hello(PlayIntent.JOIN, if (code == "ZZZZ") "YYYY" else "ZZZZ"), scope).also { it.connect() }
        val refused = withTimeout(10_000) { stranger.state.first { it is NetState.Disconnected } as NetState.Disconnected }
        assertTrue(refused.reason.startsWith("No room"), refused.reason)
        // Joining with the lowercased code checks that the room is still found when the code's
        // case differs.
        val guest = OnlineSession(url, hello(PlayIntent.JOIN, code.lowercase()), scope).also { it.connect() }
        withTimeout(10_000) { host.state.first { (it as? NetState.InRoom)?.room?.members?.size == 2 } }
        host.setBotCount(2)
        withTimeout(10_000) { guest.state.first { (it as? NetState.InRoom)?.room?.botCount == 2 } }
        host.startMatch()
        val welcome = withTimeout(10_000) { guest.state.first { it is NetState.InMatch } as NetState.InMatch }.welcome
        assertEquals(1, welcome.seat)
        // Two humans and two bots make four seats, with the humans first, and the guest holds seat
        // 1.
        assertEquals(listOf(true, true, false, false), welcome.seatIsHuman)
        // About 1.5 s of frames: the guest predicts and sends input, and the server's snapshots arrive.
        repeat(90) { guest.frame(1 / 60f, PlayerInput(throttle = 1f)); delay(16) }
        assertTrue(guest.networkStats.value.updatesPerSecond > 0)
        guest.close(); host.close(); stranger.close()
        scope.cancel()
        server.stop(0, 0)
    }
}
