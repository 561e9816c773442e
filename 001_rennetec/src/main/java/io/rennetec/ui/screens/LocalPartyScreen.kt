/*
 * Builds the couch lobby around one list of seats held in Compose state. Every path changes that
 * list only through update, join, leave and cycle. Two input paths feed those helpers: a per-frame
 * coroutine that polls every local pad and acts on button edges, and a preview key handler on the
 * focused root column for the keyboard. Each frame the poller also sends the pad seats' indices
 * and names to the phone relay. Seat cards, open slots and the begin button are all drawn from the
 * same list, and begin hands a LocalParty and its match config to onBegin once two seats exist.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import io.rennetec.boats.Boat
import io.rennetec.editor.ArenaLibrary
import io.rennetec.game.LocalController
import io.rennetec.game.LocalParty
import io.rennetec.game.LocalSeat
import io.rennetec.net.LocalPads
import io.rennetec.net.PhonePadHost
import io.rennetec.net.PhonePadProtocol
import io.rennetec.progression.PlayerProgress
import io.rennetec.render.SplitScreen
import io.rennetec.render.gpu.MenuBoatCard
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.ui.components.HomeButton
import io.rennetec.ui.components.HomeDanger
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.HomeScaffold
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.MenuYellowLip
import io.rennetec.ui.components.QrCodeImage
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.homePanel
import io.rennetec.ui.components.hsp
import io.rennetec.ui.input.GamepadState

/**
 * Couch co-op lobby: the keyboard and every pad (phones included) join a seat with confirm and
 * leave with back, each seat picks its boat, and two to four seats begin a split-screen match.
 * A [party] coming back from a match keeps its seats.
 */
@Composable
fun LocalPartyScreen(
    preferences: PlayerPreferences,
    party: LocalParty?,
    onBegin: (LocalParty, MatchConfig) -> Unit,
    onBack: () -> Unit,
    onPhonePad: (() -> Unit)?,
) {
    // The list is seeded from the returning party only on first composition, because remember has
    // no key, so a different party passed later does not replace these seats. Since seats is a
    // State-backed delegate, the frame loop and key handler below always read its current value.
    var seats by remember { mutableStateOf(party?.seats.orEmpty()) }
    // The first seat plays under the player's name, the others by their number.
    fun update(next: List<LocalSeat>) {
        // Names are reassigned by position on every change, so names shift when a seat leaves.
        // With [keyboard, pad X, pad Y], pad X leaving makes pad Y the second seat and names it
        // PLAYER 2. The first seat always carries the display name, whichever controller holds it.
        seats = next.mapIndexed { i, seat -> seat.copy(name = if (i == 0) preferences.displayName else "PLAYER ${i + 1}") }
    }
    fun join(controller: LocalController, controllerName: String) {
        // Refuses a seat beyond SplitScreen.MAX_PLAYERS and a second seat for a controller key
        // already seated, so repeated confirms from one pad or repeated Enter presses are
        // harmless.
        if (seats.size >= SplitScreen.MAX_PLAYERS || seats.any { it.controller.key == controller.key }) return
        // The new seat's boat comes from freeBoat, so it avoids boats already driven while any
        // choosable boat is still free.
        update(seats + LocalSeat(controller, controllerName, freeBoat(seats, preferences).id, ""))
    }
    // Removes the seat by controller key; an unknown key leaves the seats as they were, though
    // update still rewrites the names.
    fun leave(key: String) = update(seats.filterNot { it.controller.key == key })
    // Only the seat with the matching key moves, step places through the choosable boats. No check
    // against other seats is made, so two seats can end up on the same boat.
    fun cycle(key: String, step: Int) =
        update(seats.map { if (it.controller.key == key) it.copy(boatId = nextBoat(Boat.fromId(it.boatId), step).id) else it })
    fun begin() {
        // Fewer than two seats does nothing, which is why the begin button can stay clickable
        // while it shows the 2 SKIPPERS hint.
        if (seats.size < 2) return
        val ready = LocalParty(seats)
        // Offline play: a saved editor map replaces the picked arena, as the menu's Play does.
        onBegin(ready, ready.matchConfig(preferences.toMatchConfig().copy(arenaId = ArenaLibrary.arenaIdForOfflinePlay(preferences.arenaId))))
    }

    // Pads: A joins, B leaves, the stick picks the boat and START begins; phones learn their seat.
    LaunchedEffect(Unit) {
        // Holds the previous state for each pad id across frames, so each action fires on a press
        // edge and not on every frame a button is held.
        val last = HashMap<String, GamepadState>()
        while (true) {
            // withFrameMillis suspends until the next frame, so the poll runs once per frame and
            // stops when the effect is cancelled as the screen leaves composition.
            withFrameMillis {
                val pads = LocalPads.pollAll()
                // This is skipped while LocalPads.phones is null. Otherwise it is resent every
                // frame from the current seats, mapping only pad seats, key to (seat index, seat
                // name), so a phone whose seat shifted after a leave learns its new index on the
                // next frame.
                LocalPads.phones?.assignSeats(
                    buildMap { seats.forEachIndexed { i, seat -> if (seat.controller is LocalController.Pad) put(seat.controller.key, i to seat.name) } },
                    true,
                )
                for (pad in pads) {
                    val now = pad.state
                    // A pad seen for the first time counts as held, so a button still down from the
                    // match does nothing until it is released.
                    val was = last.put(pad.id, now) ?: continue
                    // Conditions are tried in order and only the first match runs, so each pad
                    // triggers at most one action per frame. For a seated pad, leaving wins over
                    // beginning, which wins over steering.
                    val seated = seats.any { it.controller.key == pad.id }
                    when {
                        // An unseated pad can only join; its other buttons are ignored until it
                        // has a seat.
                        !seated -> if (now.confirm && !was.confirm) join(LocalController.Pad(pad.id), pad.name)
                        now.cancel && !was.cancel -> leave(pad.id)
                        // START from any seated pad begins the match, still subject to the
                        // two-seat check inside begin.
                        now.pause && !was.pause -> begin()
                        // Steering cycles only when the stick crosses the half-way mark. A value
                        // of 0.3 followed by 0.7 cycles forward once, and holding 0.7 does nothing
                        // more until the stick drops back to 0.5 or below.
                        now.steer > 0.5f && was.steer <= 0.5f -> cycle(pad.id, 1)
                        now.steer < -0.5f && was.steer >= -0.5f -> cycle(pad.id, -1)
                    }
                }
            }
        }
    }
    // Without the focus requester and focusable, the root column would never hold focus and the
    // key handler below would receive no key events.
    val focus = remember { FocusRequester() }
    val keyboard = LocalController.Keyboard
    // There is a single keyboard controller, so at most one seat is keyboard-driven; this flag
    // hides the KEYBOARD join button once that seat exists.
    val keyboardSeated = seats.any { it.controller == keyboard }

    HomeScaffold {
        // Asked from inside the scaffold, whose content is composed only once it is measured.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            Modifier.fillMaxSize().focusRequester(focus).focusable()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events act. Handled keys return true so no one else handles
                    // them, and any other key returns false and passes on.
                    when (event.key) {
                        // join ignores the keyboard when it already has a seat, so Enter or Space
                        // on a seated keyboard does nothing.
                        Key.Enter, Key.Spacebar -> join(keyboard, "Keyboard")
                        Key.Escape, Key.Backspace -> leave(keyboard.key)
                        Key.DirectionLeft, Key.A -> cycle(keyboard.key, -1)
                        Key.DirectionRight, Key.D -> cycle(keyboard.key, 1)
                        else -> return@onPreviewKeyEvent false
                    }
                    true
                }
                .padding(hd(16)),
            verticalArrangement = Arrangement.spacedBy(hd(10)),
        ) {
            Column {
                Text("LOCAL PARTY", color = Color.White, fontSize = hsp(26), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
                Text(
                    "PAD: A JOINS · B LEAVES · STICK PICKS A BOAT · START BEGINS    KEYBOARD: ENTER JOINS · ESC LEAVES · ← → BOAT",
                    color = MenuYellow, fontSize = hsp(10), fontWeight = FontWeight.Black,
                )
            }
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(hd(8))) {
                // Always lays out MAX_PLAYERS slots, with filled seats first in seat order and
                // open slots after them.
                repeat(SplitScreen.MAX_PLAYERS) { i ->
                    val seat = seats.getOrNull(i)
                    val modifier = Modifier.weight(1f).fillMaxHeight()
                    if (seat == null) {
                        // Only the first open slot offers the KEYBOARD button, and only while the
                        // keyboard is unseated. With one seat taken, slot index 1 shows it and the
                        // later slots do not.
                        OpenSeat(i, if (!keyboardSeated && i == seats.size) ({ join(keyboard, "Keyboard") }) else null, modifier)
                    } else {
                        // The card's arrows and leave button act on this seat's controller key,
                        // exactly as the same pad or key input would.
                        SeatCard(i, seat, { cycle(seat.controller.key, it) }, { leave(seat.controller.key) }, modifier)
                    }
                }
                // A fixed-width pairing panel sits beside the seat slots; LocalPads.phones may be
                // null, and PhonePairing then shows its waiting state.
                PhonePairing(LocalPads.phones, Modifier.width(hd(170)).fillMaxHeight())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(hd(10)), verticalAlignment = Alignment.CenterVertically) {
                HomeButton(MenuNavyLip, Color(0xFF064A70), onBack, Modifier.width(hd(120)).height(hd(42)), radius = 14, contentAlignment = Alignment.Center) {
                    Text("BACK", color = Color.White, fontSize = hsp(14), fontWeight = FontWeight.Black)
                }
                onPhonePad?.let {
                    HomeButton(MenuNavyLip, Color(0xFF064A70), it, Modifier.width(hd(240)).height(hd(42)), radius = 14, contentAlignment = Alignment.Center) {
                        Text("USE THIS DEVICE AS A PAD", color = Color.White, fontSize = hsp(12), fontWeight = FontWeight.Black)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Uses the same two-seat rule as begin, here only to choose the button's colours
                // and label.
                val ready = seats.size >= 2
                HomeButton(
                    if (ready) MenuYellow else MenuNavyLip, if (ready) MenuYellowLip else Color(0xFF064A70), ::begin,
                    Modifier.width(hd(260)).height(hd(48)), radius = 14, contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (ready) "BEGIN · ${seats.size} SKIPPERS" else "2 SKIPPERS TO BEGIN",
                        color = if (ready) MenuInk else HomeMuted, fontSize = hsp(18), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}

/** Boats a seat may take: a free boat from its unlock level, a premium boat once it is paid for. */
private fun choosable(): List<Boat> = Boat.entries.filter(PlayerProgress::isUnlocked)

/** The next choosable boat after [from], [step] places on, wrapping around. */
private fun nextBoat(from: Boat, step: Int): Boat {
    val boats = choosable()
    // Wraps in both directions with floorMod. With four choosable boats, index 0 and step -1 gives
    // floorMod(-1, 4) = 3, the last boat. A boat not in the list has indexOf -1, so step 1 lands
    // on index 0 and step -1 lands on index 2 of four.
    return boats[Math.floorMod(boats.indexOf(from) + step, boats.size)]
}

/** A new seat takes the player's own boat first, then the first choosable boat nobody drives. */
private fun freeBoat(seats: List<LocalSeat>, preferences: PlayerPreferences): Boat {
    // This is the preferred boat as PlayerProgress.playable resolves it; it is placed ahead of the
    // choosable list, so a new seat gets it first when no other seat drives it.
    val own = PlayerProgress.playable(preferences.boat)
    val taken = seats.map { it.boatId }.toSet()
    // Picks the first candidate whose id no seat uses. If the own boat is already driven, the
    // first free choosable boat follows. When every candidate is taken, the own boat is returned
    // anyway and shared with another seat.
    return (listOf(own) + choosable()).firstOrNull { it.id !in taken } ?: own
}

@Composable
private fun SeatCard(index: Int, seat: LocalSeat, onBoat: (Int) -> Unit, onLeave: () -> Unit, modifier: Modifier) {
    // The stored id is resolved each time the card is drawn. The colour strip and the P label both
    // use SplitScreen.seatArgb for this seat's index.
    val boat = Boat.fromId(seat.boatId)
    Column(
        modifier.homePanel(radius = 16).padding(hd(10)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(hd(4)),
    ) {
        Box(Modifier.fillMaxWidth().height(hd(5)).background(Color(SplitScreen.seatArgb(index))))
        Text("P${index + 1}", color = Color(SplitScreen.seatArgb(index)), fontSize = hsp(20), fontWeight = FontWeight.Black)
        Text(seat.name, color = Color.White, fontSize = hsp(13), fontWeight = FontWeight.Black, maxLines = 1)
        Text(seat.controllerName, color = HomeMuted, fontSize = hsp(9), fontWeight = FontWeight.Bold, maxLines = 1)
        MenuBoatCard(boat, Modifier.fillMaxWidth().weight(1f))
        Text(boat.label, color = Color.White, fontSize = hsp(12), fontWeight = FontWeight.Black, maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(hd(4))) {
            // The arrows step the boat back or forward by one through onBoat, which the screen
            // wires to cycle for this seat.
            SmallButton("◀") { onBoat(-1) }
            HomeButton(MenuNavyLip, Color(0xFF064A70), onLeave, Modifier.weight(1f).height(hd(26)), radius = 8, padding = 0, contentAlignment = Alignment.Center) {
                Text("LEAVE", color = HomeDanger, fontSize = hsp(10), fontWeight = FontWeight.Black)
            }
            SmallButton("▶") { onBoat(1) }
        }
    }
}

@Composable
private fun OpenSeat(index: Int, onJoinKeyboard: (() -> Unit)?, modifier: Modifier) {
    Column(
        modifier.homePanel(face = MenuNavyLip, lip = Color(0xFF064A70), radius = 16).padding(hd(10)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(hd(6), Alignment.CenterVertically),
    ) {
        Text("P${index + 1}", color = HomeMuted, fontSize = hsp(20), fontWeight = FontWeight.Black)
        Text("OPEN SEAT", color = Color.White, fontSize = hsp(13), fontWeight = FontWeight.Black)
        Text("Press A on a pad to join", color = HomeMuted, fontSize = hsp(10), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        onJoinKeyboard?.let {
            HomeButton(MenuYellow, MenuYellowLip, it, Modifier.fillMaxWidth().height(hd(32)), radius = 10, padding = 0, contentAlignment = Alignment.Center) {
                Text("KEYBOARD", color = MenuInk, fontSize = hsp(11), fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun SmallButton(label: String, onClick: () -> Unit) {
    HomeButton(MenuYellow, MenuYellowLip, onClick, Modifier.size(hd(26)), radius = 8, padding = 0, contentAlignment = Alignment.Center) {
        Text(label, color = MenuInk, fontSize = hsp(12), fontWeight = FontWeight.Black)
    }
}

/** The phone pairing code from the pad relay, as text and as a QR code of its join link. */
@Composable
private fun PhonePairing(host: PhonePadHost?, modifier: Modifier) {
    Column(
        modifier.homePanel(radius = 16).padding(hd(10)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(hd(6)),
    ) {
        Text("PHONES AS PADS", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
        // A null host gives a null status, which falls to the else branch with the spinner, as
        // does any status other than Ready or Offline. Inside Ready the status is non-null, so
        // host is known to be non-null for connectedPhones.
        when (val status = host?.status) {
            is PhonePadHost.Status.Ready -> {
                // The QR code encodes the join link built from the code, and the same code is
                // printed large below it for typing by hand.
                QrCodeImage(PhonePadProtocol.joinLink(status.code), Modifier.fillMaxWidth().weight(1f))
                Text(status.code, color = MenuYellow, fontSize = hsp(28), fontWeight = FontWeight.Black, letterSpacing = hsp(6))
                Text("${host.connectedPhones} PHONES CONNECTED", color = Color.White, fontSize = hsp(9), fontWeight = FontWeight.Black)
            }
            is PhonePadHost.Status.Offline -> Text(status.reason, color = HomeDanger, fontSize = hsp(11), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            else -> {
                CircularProgressIndicator(Modifier.size(hd(28)), color = MenuYellow, strokeWidth = hd(3))
                Text("Asking for a pairing code…", color = HomeMuted, fontSize = hsp(10), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
    }
}
