/*
 * Renders the online lobby for an optional session, turning its state and reconnecting flows into
 * one panel of status text, progress, queue statistics and buttons. The kicker, title and message
 * each come from a helper that branches on the same state and reconnecting pair, and the
 * reconnecting flag wins over every state. While the state is InRoom, the whole panel gives way to
 * RoomWaitingScreen, with arena and bot-count changes passed straight to the session. Moving into
 * a match happens through an effect that calls onEnterMatch, not through a button.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import io.rennetec.net.NetState
import io.rennetec.net.OnlineSession
import io.rennetec.settings.PlayerPreferences
import io.rennetec.ui.components.HomeButton
import io.rennetec.ui.components.HomeScaffold
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.HomeDanger
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.homePanel
import io.rennetec.ui.components.hsp
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.MenuYellowLip

/**
 * Shown while the client connects, waits in a queue or room, or reconnects.
 * Calls [onEnterMatch] once the session reports [NetState.InMatch].
 */
@Composable
fun OnlineLobbyScreen(
    session: OnlineSession?,
    preferences: PlayerPreferences,
    onStartMatch: () -> Unit = {},
    onReconnect: () -> Unit = {},
    onRetry: () -> Unit = {},
    onEnterMatch: () -> Unit,
    onCancel: () -> Unit,
) {
    // With no session, a remembered local Idle state stands in, so the screen shows "NOT
    // CONNECTED" with a TRY AGAIN button that calls onRetry.
    val state by (session?.state?.collectAsState() ?: remember { mutableStateOf(NetState.Idle) })
    val reconnecting by (session?.reconnecting?.collectAsState() ?: remember { mutableStateOf(false) })

    // Keyed on state, so the effect restarts only when the state value changes, and onEnterMatch
    // fires once for each change to an InMatch value rather than on every recomposition.
    LaunchedEffect(state) {
        if (state is NetState.InMatch) onEnterMatch()
    }

    // While the player sits in a room, the room waiting screen takes over.
    val inRoom = state as? NetState.InRoom
    // The effect above is composed before this early return, so a change from InRoom straight to
    // InMatch still reaches onEnterMatch.
    if (inRoom != null) {
        RoomWaitingScreen(
            room = inRoom.room,
            onStartMatch = onStartMatch,
            onCancel = onCancel,
            onArenaChange = { session?.setArena(it) },
            onBotCountChange = { session?.setBotCount(it) },
            displayName = preferences.displayName,
        )
        return
    }

    // Reconnecting is offered only when the session can resume and is not already reconnecting.
    val canResume = session?.canResume == true && !reconnecting

    HomeScaffold {
        Box(
            Modifier
                .fillMaxSize()
                .padding(hd(12)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .widthIn(max = hd(440))
                    .fillMaxWidth()
                    .homePanel(radius = 20)
                    .padding(hd(20)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The kicker turns HomeDanger red only for a disconnected state that is not being
                // reconnected; every other case, including a reconnect attempt after a disconnect,
                // stays yellow.
                Text(
                    kicker(state, reconnecting),
                    color = if (state is NetState.Disconnected && !reconnecting) {
                        HomeDanger
                    } else {
                        MenuYellow
                    },
                    fontSize = hsp(11),
                    fontWeight = FontWeight.Black,
                )
                Text(
                    title(state, reconnecting),
                    color = Color.White,
                    fontSize = hsp(26),
                    fontWeight = FontWeight.Black,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    lineHeight = hsp(28),
                )
                Spacer(Modifier.height(hd(6)))
                Text(
                    message(state, reconnecting),
                    color = HomeMuted,
                    fontSize = hsp(12),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = hsp(16),
                )
                // InMatch also shows the spinner, which covers the moment between the match being
                // found and onEnterMatch navigating away.
                if (state is NetState.Connecting || reconnecting || state is NetState.InMatch) {
                    Spacer(Modifier.height(hd(16)))
                    CircularProgressIndicator(
                        Modifier.size(hd(34)),
                        color = MenuYellow,
                        strokeWidth = hd(4),
                    )
                }
                (state as? NetState.Queued)?.let { queued ->
                    Spacer(Modifier.height(hd(14)))
                    // A blank room code marks a public queue, so the large code and its spacer
                    // appear only for private rooms.
                    if (queued.roomCode.isNotBlank()) {
                        Text(
                            queued.roomCode,
                            color = MenuYellow,
                            fontSize = hsp(34),
                            fontWeight = FontWeight.Black,
                            letterSpacing = hsp(6),
                        )
                        Spacer(Modifier.height(hd(8)))
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(hd(8)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1f on each tile splits the row width evenly across the three
                        // stats.
                        QueueStat("PLACE", "#${queued.position}", Modifier.weight(1f))
                        QueueStat("SKIPPERS", queued.humansWaiting.toString(), Modifier.weight(1f))
                        QueueStat(
                            "BOTS FILL IN",
                            if (queued.secondsUntilBotFill <= 0) "NOW" else "${queued.secondsUntilBotFill}s",
                            Modifier.weight(1f),
                        )
                    }
                }

                Spacer(Modifier.height(hd(18)))
                // Idle counts as dead along with Disconnected, so a missing session gets the same
                // retry and back-to-menu controls as a dropped connection.
                val dead = state is NetState.Disconnected || state is NetState.Idle
                if (dead && !reconnecting) {
                    // The button is hidden during a reconnect attempt. Otherwise it calls
                    // onReconnect when the session can resume and onRetry when it cannot, and its
                    // label follows the same choice.
                    HomeButton(
                        MenuYellow,
                        MenuYellowLip,
                        onClick = if (canResume) onReconnect else onRetry,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(hd(48)),
                        padding = 5,
                        radius = 14,
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (canResume) "RECONNECT" else "TRY AGAIN",
                            color = MenuInk,
                            fontSize = hsp(18),
                            fontStyle = FontStyle.Italic,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    Spacer(Modifier.height(hd(10)))
                }
                HomeButton(
                    MenuNavyLip,
                    Color(0xFF064A70),
                    onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(hd(42)),
                    radius = 14,
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (dead) "BACK TO MENU" else "CANCEL",
                        color = Color.White, fontSize = hsp(14), fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}

/**
 * Draws one queue tile with the large value above its small label; the caller's modifier carries
 * the row weight, and the panel styling is added after it.
 */
@Composable
private fun QueueStat(
    label: String,
    value: String,
    modifier: Modifier,
) {
    Column(
        modifier
            .homePanel(face = MenuNavyLip, lip = Color(0xFF064A70), radius = 12)
            .padding(vertical = hd(8)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value, color = MenuYellow, fontSize = hsp(18), fontWeight = FontWeight.Black,
        )
        Text(
            label, color = HomeMuted, fontSize = hsp(8), fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Branches are checked in order, so reconnecting overrides every state, and InRoom and Idle fall
 * through to "ONLINE".
 */
private fun kicker(state: NetState, reconnecting: Boolean) = when {
    reconnecting -> "RECONNECTING"
    state is NetState.Connecting -> "CONNECTING"
    // A non-blank room code means a private room; a blank one means the public matchmaking queue.
    state is NetState.Queued -> if (state.roomCode.isNotBlank()) "PRIVATE ROOM" else "PUBLIC MATCH"
    state is NetState.InMatch -> "MATCH FOUND"
    state is NetState.Disconnected -> "NO CONNECTION"
    else -> "ONLINE"
}

/**
 * Follows the same branch order as kicker, so each headline pairs with the kicker chosen for the
 * same inputs.
 */
private fun title(state: NetState, reconnecting: Boolean) = when {
    reconnecting -> "BACK IN A MOMENT"
    state is NetState.Connecting -> "HAILING THE HARBOUR"
    state is NetState.Queued ->
        if (state.roomCode.isNotBlank()) "YOUR ROOM" else "FINDING RIVALS"
    state is NetState.InMatch -> "CASTING OFF"
    state is NetState.Disconnected -> "THE LINE WENT DEAD"
    else -> "NOT CONNECTED"
}

private fun message(state: NetState, reconnecting: Boolean) = when {
    reconnecting -> "Reclaiming your seat before the match gives it away."
    state is NetState.Connecting -> "Raising the match server."
    // For a private room, the room code takes priority over the waiting count.
    state is NetState.Queued -> when {
        state.roomCode.isNotBlank() ->
            "Code ${state.roomCode}. The host casts off when everyone is aboard."
        // The count is shown only when more than one player waits; with one or zero, the generic
        // holding text appears instead.
        state.humansWaiting > 1 ->
            "${state.humansWaiting} skippers waiting. Bots take any empty seats."
        else -> "Holding for other skippers. Bots take the empty seats shortly."
    }
    // The seat is displayed plus one and the total is humans plus bots, so seat 0 with 2 humans
    // and 4 bots reads "Seat 1 of 6."
    state is NetState.InMatch ->
        "Seat ${state.welcome.seat + 1} of ${state.welcome.humanCount + state.welcome.botCount}. Good hunting."
    // The disconnect reason is shown as given, with only its first character uppercased, so
    // "server closed" reads "Server closed".
    state is NetState.Disconnected ->
        state.reason.replaceFirstChar { it.uppercase() }
    else -> "Head back to the menu to create or join a room."
}
