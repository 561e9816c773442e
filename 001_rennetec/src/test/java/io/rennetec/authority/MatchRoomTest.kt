/*
 * Drives MatchRoom directly through in-process loopback links instead of a server. The first test
 * seats one client in a room with three bots. Its connector joins the seat, starts the room, and
 * pumps the decoded client messages into acceptGameplay, and the test then checks the welcome and
 * that snapshot ticks keep rising. The second test checks that a player who joins the lobby after
 * someone leaves takes the freed slot and keeps it.
 */
package io.rennetec.authority

import io.rennetec.net.ClientHello
import io.rennetec.net.Codec
import io.rennetec.net.NetClient
import io.rennetec.net.NetState
import io.rennetec.settings.MatchConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MatchRoomTest {
    @Test
    fun botFilledRoomStepsAndStreamsSnapshotsToAClient() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // A fixed seed and three bots, sanitized as a real room would receive them.
        val room = MatchRoom("m1", emptyList(), MatchConfig(botCount = 3).sanitized(), scope, seed = 1, onClosed = {})
        // Inside the connector the seat must join before start(), and the inbound pump must run on
        // its own coroutine, because the connector has to return the client end of the link.
        val client = NetClient(scope, connector = { hello, _ ->
            val link = LoopbackLink(scope)
            val seat = Seat(link.connection, "c1", hello.displayName, hello.boatId, accountId = null)
            check(room.join(seat))
            room.start()
            scope.launch { for (bytes in link.inbound) acceptGameplay(room, seat, Codec.decodeClient(bytes), "c1") }
            link.client
        })
        // An unlimited channel means trySend from the snapshot callback never drops a tick.
        val ticks = Channel<Long>(Channel.UNLIMITED)
        client.onSnapshot = { ticks.trySend(it.tick) }
        client.connect("loopback", ClientHello(displayName = "Ann"))
        // The join welcomes the seat into the engine's opening match; start() resets it to the config.
        val welcome = withTimeout(5_000) { client.state.first { (it as? NetState.InMatch)?.welcome?.botCount == 3 } as NetState.InMatch }.welcome
        // The joined client holds seat 0, and the other three seats are bots.
        assertEquals(listOf(true, false, false, false), welcome.seatIsHuman)
        val first = withTimeout(5_000) { ticks.receive() }
        // A later tick larger than the first shows the room keeps stepping after the welcome.
        assertTrue(withTimeout(5_000) { ticks.receive() } > first)
        client.disconnect()
        room.stop("done")
        scope.cancel()
    }

    @Test
    fun lobbyJoinKeepsTheSlotThatALeaverFreed() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // startInLobby keeps the room in its lobby after start(), where seats can still change.
        val room = MatchRoom("m2", emptyList(), MatchConfig().sanitized(), scope, seed = 2, startInLobby = true, onClosed = {})
        fun seat(name: String) = Seat(LoopbackLink(scope).connection, name, name, MatchConfig.default.playerBoatId, accountId = null)
        val ann = seat("Ann")
        check(room.join(ann) && room.join(seat("Bob")))
        room.start()
        // Departure is processed in the background, so the test polls until Ann's seat is gone.
        room.markDeparted(ann.kartId)
        withTimeout(5_000) { while (ann in room.humanSeats) delay(10) }
        val cid = seat("Cid")
        check(room.join(cid))
        // Cid takes kart 0, the slot Ann freed.
        assertEquals(0, cid.kartId)
        // The pause gives the room time to act on the departure again, which would drop Cid if it
        // still applied to kart 0.
        delay(300)
        assertTrue(cid in room.humanSeats, "the new player was dropped with the leaver's slot")
        room.stop("done")
        scope.cancel()
    }
}
