/*
 * Draws a room before its match from a ServerRoom: the left panel has the code, the list of those
 * aboard and their badges, and the right panel has the arena chips, the bot stepper, start and
 * leave. Nothing is changed here. Every edit goes out through a callback, and the screen shows
 * only what the room itself reports, so a change appears once the room reflects it. The youAreHost
 * flag gates every edit except leaving.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import io.rennetec.game.ArenaRoster
import io.rennetec.net.ServerRoom
import io.rennetec.ui.components.Badge
import io.rennetec.ui.components.HomeButton
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.HomeScaffold
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.MenuYellowLip
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.homePanel
import io.rennetec.ui.components.hsp
import org.jetbrains.compose.resources.painterResource

/**
 * The room before its match: the code to share, who is aboard, the arena and the bot count. Only
 * the host picks the arena and bots and starts; guests see the same values read-only.
 */
@Composable
fun RoomWaitingScreen(
    room: ServerRoom,
    onStartMatch: () -> Unit,
    onCancel: () -> Unit,
    onArenaChange: (String) -> Unit,
    onBotCountChange: (Int) -> Unit,
    displayName: String,
) {
    // This one flag decides whether the arena chips, the bot stepper and START respond, or whether
    // the screen is read-only.
    val host = room.youAreHost
    // The server fills the seats left by humans with bots, never more.
    val maxBots = (room.maxSeats - room.members.size).coerceAtLeast(0)
    HomeScaffold {
        Row(Modifier.fillMaxSize().padding(hd(16)), horizontalArrangement = Arrangement.spacedBy(hd(12))) {
            Column(
                Modifier.weight(1f).fillMaxHeight().homePanel(radius = 20).padding(hd(16)),
                verticalArrangement = Arrangement.spacedBy(hd(4)),
            ) {
                // The lan flag changes only this heading; the rest of the screen is the same for
                // both kinds of room.
                Text(if (room.lan) "LAN ROOM" else "PRIVATE ROOM", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
                Text(room.code, color = MenuYellow, fontSize = hsp(44), fontWeight = FontWeight.Black, letterSpacing = hsp(8))
                Text("Friends join with this code.", color = HomeMuted, fontSize = hsp(12), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(hd(8)))
                Text("ABOARD ${room.members.size} / ${room.maxSeats}", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
                // Badges are matched by name, so any member whose name equals hostName or
                // displayName gets that badge.
                room.members.forEach { name ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(hd(6))) {
                        Text(name, color = Color.White, fontSize = hsp(15), fontWeight = FontWeight.Black, maxLines = 1)
                        if (name == room.hostName) Badge("HOST")
                        if (name == displayName) Badge("YOU", MenuNavyLip)
                    }
                }
            }
            Column(
                Modifier.width(hd(330)).fillMaxHeight().homePanel(radius = 20).padding(hd(16)),
                verticalArrangement = Arrangement.spacedBy(hd(8)),
            ) {
                Text("ARENA", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(hd(6))) {
                    // One chip per shipped arena, each marked chosen when its id matches the
                    // room's arena.
                    ArenaRoster.shipped.forEach { arena ->
                        val chosen = arena.id == room.arenaId
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(hd(10)))
                                .background(if (chosen) MenuYellow else MenuNavyLip)
                                .clickable(enabled = host && !chosen) { onArenaChange(arena.id) }
                                .padding(hd(4)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(
                                painterResource(arenaArt(arena.id)), null,
                                Modifier.fillMaxWidth().height(hd(48)).clip(RoundedCornerShape(hd(7))), contentScale = ContentScale.Crop,
                            )
                            Text(arena.name.uppercase(), color = if (chosen) MenuInk else Color.White, fontSize = hsp(9), fontWeight = FontWeight.Black, maxLines = 2, textAlign = TextAlign.Center)
                        }
                    }
                }
                Text("BOTS", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(hd(10))) {
                    // The stepper guards both ends: minus does nothing at 0, and plus does nothing
                    // at maxBots. With 5 empty seats and 5 bots, plus sends nothing.
                    if (host) StepButton("−") { if (room.botCount > 0) onBotCountChange(room.botCount - 1) }
                    // Guests see only this count, with no buttons beside it.
                    Text("${room.botCount}", color = Color.White, fontSize = hsp(24), fontWeight = FontWeight.Black)
                    if (host) StepButton("+") { if (room.botCount < maxBots) onBotCountChange(room.botCount + 1) }
                    Text("fill the empty seats", color = HomeMuted, fontSize = hsp(10), fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.weight(1f))
                if (host) {
                    // While a match is under way the button turns navy and a tap is ignored.
                    // Otherwise a tap asks for the match to start.
                    HomeButton(
                        if (room.matchInProgress) MenuNavyLip else MenuYellow,
                        if (room.matchInProgress) Color(0xFF064A70) else MenuYellowLip,
                        { if (!room.matchInProgress) onStartMatch() },
                        Modifier.fillMaxWidth().height(hd(48)),
                        radius = 14,
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (room.matchInProgress) "MATCH UNDER WAY" else "START",
                            color = if (room.matchInProgress) HomeMuted else MenuInk,
                            fontSize = hsp(18), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black,
                        )
                    }
                } else {
                    // Guests get this line in place of the start button.
                    Text("Waiting for ${room.hostName} to cast off.", color = HomeMuted, fontSize = hsp(12), fontWeight = FontWeight.Bold)
                }
                // Every member can leave, host or guest.
                HomeButton(
                    MenuNavyLip, Color(0xFF064A70), onCancel,
                    Modifier.fillMaxWidth().height(hd(40)),
                    radius = 14,
                    contentAlignment = Alignment.Center,
                ) {
                    Text("LEAVE ROOM", color = Color.White, fontSize = hsp(14), fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // A small square stepper with zero padding, so the glyph sits centred in 36 units.
    HomeButton(MenuYellow, MenuYellowLip, onClick, Modifier.size(hd(36)), radius = 10, padding = 0, contentAlignment = Alignment.Center) {
        Text(label, color = MenuInk, fontSize = hsp(20), fontWeight = FontWeight.Black)
    }
}
