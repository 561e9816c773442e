/*
 * Plays a LAN game end to end through a local stub relay. The host opens a room and connects to it
 * in-process, the room appears in the nearby listing, and a guest joins by its code and is seated.
 * After the host starts the match, closing the host must disconnect the guest with a readable
 * reason. The default server URL is swapped for the stub's and restored afterwards.
 */
package io.rennetec.authority

import io.rennetec.game.ArenaRoster
import io.rennetec.net.ClientHello
import io.rennetec.net.LanGames
import io.rennetec.net.NetClient
import io.rennetec.net.NetState
import io.rennetec.net.OnlineSession
import io.rennetec.net.playHttpClient
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.stubServer

class LanHostTest {
    @Test
    fun guestJoinsTheHostThroughTheRelayAndHearsTheHostLeave() = runBlocking {
        val server = stubServer(0).start()
        val serverUrl = PlayerPreferences.defaultServerUrl
        PlayerPreferences.defaultServerUrl = "ws://127.0.0.1:${server.engine.resolvedConnectors().first().port}/play"
        // SupervisorJob keeps one failed coroutine from cancelling the rest, and the Default
        // dispatcher keeps network work off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // The intent string doubles as the display name. Both sides send the same roster
            // fingerprint.
            fun hello(intent: String, code: String) =
                ClientHello(displayName = intent, intent = intent, roomCode = code, contentFingerprint = ArenaRoster.contentFingerprint)
            val lan = LanHost("Ann", MatchConfig())
            // The room code exists only once the LAN host reports Open.
            val code = withTimeout(10_000) { lan.status.first { it is LanHost.Status.Open } as LanHost.Status.Open }.code
            // The host player reaches its own room through lan::connectHostPlayer instead of a
            // network connection.
            val host = OnlineSession("lan://host", hello("create", ""), scope, NetClient(scope, connector = lan::connectHostPlayer), lan = true)
            host.connect()
            // The room the host lands in must carry the same code the LAN host advertised.
            assertEquals(code, withTimeout(10_000) { host.state.first { it is NetState.InRoom } as NetState.InRoom }.room.code)
            // The listing follows the host's meta message, sent once a second.
            withTimeout(10_000) { while (LanGames.nearby(playHttpClient()).none { it.code == code }) Unit }
            // The guest uses the default connector and reaches the host through the join URL built
            // from the code.
            val guest = OnlineSession(LanGames.joinUrl(code), hello("join", code), scope, lan = true).also { it.connect() }
            // The host seats the guest only once their direct lane is open.
            withTimeout(15_000) { host.state.first { (it as? NetState.InRoom)?.room?.members?.size == 2 } }
            // The guest entering the match shows that the start was relayed to it.
            host.startMatch()
            withTimeout(10_000) { guest.state.first { it is NetState.InMatch } }
            // Closing the host must reach the guest as a disconnect with the host-left message.
            lan.close()
            val bye = withTimeout(10_000) { guest.state.first { it is NetState.Disconnected } as NetState.Disconnected }
            assertEquals("The host left the LAN game.", bye.reason)
        } finally {
            PlayerPreferences.defaultServerUrl = serverUrl
            scope.cancel()
            server.stop(0, 0)
        }
    }
}
