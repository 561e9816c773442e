/*
 * Runs the two lobby screens end to end against a local stub server. One test pairs the keyboard
 * and a phone pad in LocalPartyScreen through the server's /pad relay. The other drives
 * OnlineLobbyScreen as a room host over /play. Each test binds the server to a free port and
 * renders frames on a fake 16 ms clock while waiting on real network state with until. At the end
 * it tears down the clients, the coroutine scope and the server in order.
 */
package io.rennetec.ui.screens

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import io.rennetec.game.ArenaRoster
import io.rennetec.game.LocalController
import io.rennetec.game.LocalParty
import io.rennetec.net.ClientHello
import io.rennetec.net.LocalPads
import io.rennetec.net.NetState
import io.rennetec.net.OnlineSession
import io.rennetec.net.PhonePadClient
import io.rennetec.net.PhonePadHost
import io.rennetec.net.PlayIntent
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.stubServer

class LobbyScreensTest {
    /**
     * Only the scene sees this clock. until also waits 16 ms of real time between frames, during
     * which the network coroutines on Dispatchers.Default keep running.
     */
    private var clock = 0L

    private fun ImageComposeScene.frame() = render(++clock * 16_000_000L)

    private fun ImageComposeScene.has(text: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    private fun ImageComposeScene.tap(text: String) {
        val at = has(text)!!.boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
        frame()
    }

    /** Draws frames until [done] holds. */
    private suspend fun ImageComposeScene.until(done: () -> Boolean) = withTimeout(10_000) { while (!done()) { frame(); delay(16) } }

    @Test
    fun theKeyboardAndAPhonePadBeginAPartyOfTwoWithTheirBoats() = runBlocking {
        // Port 0 lets the system pick a free port, and the real port is read back from the
        // engine's resolved connectors.
        val server = stubServer(0).start()
        val relay = "ws://127.0.0.1:${server.engine.resolvedConnectors().first().port}/pad"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // LocalPads.phones is global state: it is set to this host here and set back to null at
        // the end of the test.
        val host = PhonePadHost(scope, relay).also { LocalPads.phones = it }
        val begun = mutableListOf<Pair<LocalParty, MatchConfig>>()
        val preferences = PlayerPreferences(displayName = "CAPTAIN", gamerTagChosen = true)
        val scene = ImageComposeScene(1456, 849) { LocalPartyScreen(preferences, null, { p, m -> begun += p to m }, {}, null) }
        scene.until { host.status is PhonePadHost.Status.Ready }
        // The code comes from the relay through the host. The test waits until the screen shows it
        // before a phone joins with that code.
        val code = (host.status as PhonePadHost.Status.Ready).code
        scene.until { scene.has(code) != null }
        val phone = PhonePadClient(scope, code, "Bo", { _, _ -> }, relay)
        // The screen sees the phone at rest first, then its A press joins a seat.
        scene.until { host.connectedPhones == 1 }
        scene.frame()
        // The keyboard joins first and takes seat 0. The phone's A press then gives it seat 1, the
        // order asserted below.
        scene.tap("KEYBOARD")
        phone.setFire(true)
        scene.until { scene.has("BEGIN · 2 SKIPPERS") != null }
        // The phone learns its seat while the party is still in the lobby.
        scene.until { (phone.status as? PhonePadClient.Status.Connected)?.let { it.seat == 1 && it.lobby } == true }
        scene.tap("BEGIN · 2 SKIPPERS")
        val (party, match) = begun.single()
        assertEquals(listOf(LocalController.Keyboard, LocalController.Pad("phone-1")), party.seats.map { it.controller })
        assertEquals(2, match.humanCount)
        // Each seat's boat id is passed into match.seatBoatIds in seat order.
        assertEquals(party.seats.map { it.boatId }, match.seatBoatIds)
        scene.close()

        // Back from the match, the same seats begin again.
        val again = ImageComposeScene(1456, 849) { LocalPartyScreen(preferences, party, { p, m -> begun += p to m }, {}, null) }
        again.frame()
        again.tap("BEGIN · 2 SKIPPERS")
        assertEquals(party, begun.last().first)
        again.close()
        // Cleanup closes the pad clients before the host, clears the global pad host and cancels
        // the scope. It then stops the server with a zero grace period and timeout.
        phone.close()
        host.close()
        LocalPads.phones = null
        scope.cancel()
        server.stop(0, 0)
    }

    @Test
    fun theHostPicksTheArenaAndBotsAndStartsFromTheRoomScreen() = runBlocking {
        val server = stubServer(0).start()
        val url = "ws://127.0.0.1:${server.engine.resolvedConnectors().first().port}/play"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hello = ClientHello(displayName = "CAPTAIN", intent = PlayIntent.CREATE, contentFingerprint = ArenaRoster.contentFingerprint)
        val session = OnlineSession(url, hello, scope).also { it.connect() }
        var entered = false
        val scene = ImageComposeScene(1456, 849) {
            OnlineLobbyScreen(session, PlayerPreferences(displayName = "CAPTAIN"), session::startMatch, onEnterMatch = { entered = true }, onCancel = {})
        }
        scene.until { scene.has("START") != null }
        // The starting bot count is read so the tap always changes it: − when above zero, + at
        // zero (0 becomes 1). The − label is a minus sign, not a hyphen.
        val bots = (session.state.value as NetState.InRoom).room.botCount
        scene.tap("ARCTIC VALE")
        scene.tap(if (bots > 0) "−" else "+")
        // Both changes make a round trip through the server, so the test waits until the room
        // state reports the new arena id and a different bot count.
        scene.until { (session.state.value as? NetState.InRoom)?.room?.let { it.arenaId == "arctic-vale" && it.botCount != bots } == true }
        scene.tap("START")
        scene.until { entered }
        // After START the state is InMatch, and its welcome converts to a MatchConfig carrying the
        // chosen arena.
        assertEquals("arctic-vale", (session.state.value as NetState.InMatch).welcome.toMatchConfig().arenaId)
        scene.close()
        session.close()
        scope.cancel()
        server.stop(0, 0)
    }
}
