package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import io.rennetec.boats.Boat
import io.rennetec.game.GameSnapshot
import io.rennetec.game.MatchStanding
import io.rennetec.game.matchStandings
import io.rennetec.progression.PlayerProgress
import io.rennetec.render.SplitScreen
import io.rennetec.render.gpu.MenuBoatCard
import io.rennetec.ui.components.HomeButton
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.HomeScaffold
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavy
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.MenuYellowLip
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.homePanel
import io.rennetec.ui.components.hsp

/**
 * Match results: the headline banner + XP card stack with the actions
 * down the left rail, and the LEADERBOARD (podium cards + the ordered
 * board) on the right. Online shows a continue/exit pair, offline
 * rematches by default and can add a party button next to the exit.
 *
 * Pure rendering: rankings and credited scores come from
 * [GameSnapshot.matchStandings].
 */
@Composable
fun MatchResultsScreen(
    snapshot: GameSnapshot,
    online: Boolean,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    /** Primary online action; when null the primary button exits instead. */
    onContinue: (() -> Unit)? = null,
    /** Non-zero when a local party match just ended — the headline names the
     *  winning seat (or the bots) instead of "#N of M", and seats wear their
     *  seat colour on the board. */
    localPlayers: Int = 0,
    /** Starts a new party game. Null hides the button. */
    onParty: (() -> Unit)? = null,
) {
    val rows = snapshot.matchStandings()
    // `you` is kept null in party matches, so no single seat gets the VICTORY/place headline or
    // the stat pills. Seats are told apart by seat colour on the board instead.
    val you = if (localPlayers == 0) rows.firstOrNull { it.isLocal } else null
    HomeScaffold {
        Row(
            Modifier.fillMaxSize().padding(hd(8)),
            horizontalArrangement = Arrangement.spacedBy(hd(10)),
            verticalAlignment = Alignment.Top,
        ) {
            // -------- ACTION rail (banner + XP + the exits) --------
            Column(
                Modifier.width(hd(250)).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(hd(8)),
            ) {
                Headline(snapshot, rows, you, online, localPlayers)
                XpCard()
                // The weighted spacer pushes the action buttons to the bottom of the rail,
                // whatever the banner and XP card heights are.
                Spacer(Modifier.weight(1f))
                if (online) {
                    // Continue when offered, otherwise leave.
                    HomeButton(MenuYellow, MenuYellowLip, onContinue ?: onExit,
                        Modifier.fillMaxWidth().height(hd(54)), radius = 6,
                        contentAlignment = Alignment.Center) {
                        Text(
                            "CONTINUE",
                            color = MenuInk, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic,
                            fontSize = hsp(16),
                        )
                    }
                    // Online exit uses the same styling as the offline HOME button.
                    HomeButton(MenuNavyLip, Color(0xFF064A70), onExit,
                        Modifier.fillMaxWidth().height(hd(36)),
                        contentAlignment = Alignment.Center) {
                        Text("EXIT", color = Color.White, fontWeight = FontWeight.Black, fontSize = hsp(12))
                    }
                } else {
                    HomeButton(MenuYellow, MenuYellowLip, onRematch,
                        Modifier.fillMaxWidth().height(hd(54)), radius = 6,
                        contentAlignment = Alignment.Center) {
                        Text("PLAY AGAIN", color = MenuInk, fontWeight = FontWeight.Black,
                            fontStyle = FontStyle.Italic, fontSize = hsp(16))
                    }
                    // Secondary actions share a row — a party match offers
                    // a new party game; any match offers an exit.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(hd(8)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The party button appears only when onParty is given. The exit button's
                        // weight then lets it fill the row alone.
                        if (onParty != null) {
                            HomeButton(MenuNavy, MenuNavyLip, onParty,
                                Modifier.weight(1f).height(hd(36)),
                                contentAlignment = Alignment.Center) {
                                Text("♛ PLAY AGAIN (PARTY)", color = Color.White,
                                    fontWeight = FontWeight.Black, fontSize = hsp(12))
                            }
                        }
                        HomeButton(MenuNavyLip, Color(0xFF064A70), onExit,
                            Modifier.weight(1f).height(hd(36)),
                            contentAlignment = Alignment.Center) {
                            Text("HOME", color = Color.White, fontWeight = FontWeight.Black,
                                fontSize = hsp(12))
                        }
                    }
                }
            }

            // -------- LEADERBOARD (podium + the rest of the board) --------
            Leaderboard(snapshot, rows, modifier = Modifier.weight(1f).fillMaxHeight(), localPlayers)
        }
    }
}

/** Result banner: the headline verdict + winner line + your standing pills.
 *  A local party match names the winning seat / the bots up top. */
@Composable
private fun Headline(
    snapshot: GameSnapshot,
    rows: List<MatchStanding>,
    you: MatchStanding?,
    online: Boolean,
    localPlayers: Int,
) {
    // A winner counts as a party winner only when its kartId is one of the local seats (below
    // localPlayers). Any other winner in a party match is a bot, which the headline handles
    // separately.
    val partyWinner = rows.firstOrNull { it.isWinner }
        ?.takeIf { localPlayers > 0 && it.kartId < localPlayers }
    Column(
        Modifier.fillMaxWidth().homePanel().padding(hd(12)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            when {
                online -> "ONLINE MATCH"
                localPlayers > 0 -> "PARTY MATCH"
                else -> "MATCH COMPLETE"
            },
            color = MenuYellow, fontSize = hsp(10), fontWeight = FontWeight.Black,
        )
        Text(
            when {
                partyWinner != null -> "P${partyWinner.kartId + 1} WINS!"
                // This is reached only when no seat won. A null winnerId means a tie, and in that
                // case the bots are not named. Since `you` is always null in a party, a tied party
                // match falls through to "FINAL STANDINGS".
                localPlayers > 0 && snapshot.winnerId != null -> "THE BOTS WIN"
                you?.isWinner == true -> "VICTORY!"
                // The rank is spelled as an English ordinal in capitals, for example 2 becomes
                // "2ND PLACE".
                you != null -> "${you.rank.ordinal().uppercase()} PLACE"
                else -> "FINAL STANDINGS"
            },
            color = Color.White, fontSize = hsp(30), fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black, lineHeight = hsp(32),
        )
        // A null winnerId means the top was tied. If there is a winner but no row is flagged
        // isWinner, the line falls back to a generic name.
        Text(
            snapshot.winnerId?.let { "${rows.firstOrNull { r -> r.isWinner }?.name ?: "A skipper"} took the bay" }
                ?: "Tied at the top — equal KOs share a place",
            color = HomeMuted, fontSize = hsp(11), fontWeight = FontWeight.Bold, lineHeight = hsp(14),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (you != null) {
            Spacer(Modifier.height(hd(8)))
            Row(
                horizontalArrangement = Arrangement.spacedBy(hd(6)),
                verticalAlignment = Alignment.Top,
            ) {
                // Ranks can be shared on ties, so "#N OF M" uses the row count for M, not a count
                // of distinct ranks.
                StatPill("#${you.rank} OF ${rows.size}")
                StatPill("${you.score} KOs")
            }
        }
    }
}

/** Small navy badge used for the results stats. */
@Composable
private fun StatPill(text: String) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(hd(8))).background(MenuNavyLip)
            .padding(horizontal = hd(8), vertical = hd(3)),
        color = Color.White, fontSize = hsp(11), fontWeight = FontWeight.Black,
    )
}

/** XP earned for the match, the level bar, and any boat this match
 *  unlocked. */
@Composable
private fun XpCard() {
    val award = PlayerProgress.lastAward
    val progress = PlayerProgress.progress
    Column(
        Modifier.fillMaxWidth().homePanel().padding(hd(10)),
        verticalArrangement = Arrangement.spacedBy(hd(4)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null award counts as no level-up.
            val leveledUp = award?.leveledUp == true
            Text(
                if (leveledUp) "LEVEL UP!" else "XP",
                modifier = Modifier.weight(1f),
                color = if (leveledUp) MenuYellow else Color.White,
                fontSize = hsp(12), fontWeight = FontWeight.Black,
            )
            Text(
                award?.let { if (it.xp > 0) "+${it.xp} XP" else "TOO SHORT FOR XP" } ?: "",
                color = MenuYellow, fontSize = hsp(12), fontWeight = FontWeight.Black,
            )
        }
        LevelBar(progress)
        // One line per boat this match unlocked.
        award?.unlockedBoats?.forEach { boat ->
            Text(
                "NEW BOAT UNLOCKED · ${boat.label}",
                color = MenuYellow, fontSize = hsp(10), fontWeight = FontWeight.Black,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The LEADERBOARD panel: a podium for each of the top three above an
 *  ordered, scrollable list of the rest. */
@Composable
private fun Leaderboard(
    snapshot: GameSnapshot,
    rows: List<MatchStanding>,
    modifier: Modifier,
    localPlayers: Int,
) {
    Column(
        modifier.homePanel().padding(hd(10)),
        verticalArrangement = Arrangement.spacedBy(hd(8)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LEADERBOARD", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // Match time is truncated to whole seconds. For example, 125.7 s becomes 125, which
            // shows as "2:05", with the seconds padded to two digits.
            val sec = snapshot.matchTimeSec.toInt()
            Text(
                "${sec / 60}:${(sec % 60).toString().padStart(2, '0')} PLAYED",
                color = HomeMuted, fontSize = hsp(9), fontWeight = FontWeight.Black,
            )
        }
        // Podium — silver / gold / bronze, tallest in the middle, each a
        // boat cover-art card over a coloured rank block.
        val podium = rows.take(3)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(hd(8)),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Slot order 1, 0, 2 draws silver, gold, bronze from left to right, which puts first
            // place in the middle. A missing placer still takes a weighted spacer, so the other
            // cards keep their widths and positions.
            for (slot in listOf(1, 0, 2)) {
                val row = podium.getOrNull(slot)
                // When fewer than three rows exist, the empty slot becomes a spacer.
                if (row == null) Spacer(Modifier.weight(1f))
                else PodiumStep(snapshot, row, slot, Modifier.weight(1f), localPlayers)
            }
        }
        // Ordered remainder of the board.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(hd(4)),
        ) {
            // The first three rows are already on the podium. Only the fourth row onward is listed
            // here, and this list scrolls within the remaining height.
            rows.drop(3).forEach { BoardRow(snapshot, it, localPlayers) }
        }
    }
}

/** One podium card: the placer's boat cover art over a coloured rank
 *  step (silver 2nd · gold 1st · bronze 3rd), name underneath. */
@Composable
private fun PodiumStep(
    snapshot: GameSnapshot,
    row: MatchStanding,
    place: Int,
    modifier: Modifier,
    localPlayers: Int,
) {
    // Place 0 is gold and 1 is silver. Any other place, including 2, is bronze.
    val (face, lip) = when (place) {
        0 -> Gold to GoldLip
        1 -> Silver to SilverLip
        else -> Bronze to BronzeLip
    }
    // Step heights of 64, 48 and 36 make gold the tallest block and bronze the shortest.
    val heightDp = when (place) { 0 -> 64; 1 -> 48; else -> 36 }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Boat cover art.
        Box(Modifier.fillMaxWidth().height(hd(46))) {
            MenuBoatCard(boatOf(snapshot, row.kartId), Modifier.fillMaxSize())
        }
        // Kart ids below localPlayers are local seats. When localPlayers is 0 this is always null,
        // so only the isLocal player gets highlighted.
        val localSeat = row.kartId.takeIf { it < localPlayers }
        // The yellow "YOU" treatment applies only outside party matches. In a party, seat colours
        // take its place.
        val youLocal = row.isLocal && localPlayers == 0
        Text(
            row.name,
            color = localSeat?.let { Color(SplitScreen.seatArgb(it)) }
                ?: if (youLocal) MenuYellow else Color.White,
            fontSize = hsp(12), fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            localSeat?.let { "P${it + 1} · ${row.score} KOs" }
                ?: if (youLocal) "YOU · ${row.score} KOs" else "${row.score} KOs",
            color = HomeMuted, fontSize = hsp(9), fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(hd(4)))
        // The rank block itself — heights form the podium.
        Box(
            Modifier
                .fillMaxWidth()
                .height(hd(heightDp))
                .homePanel(face = face, lip = lip, radius = 10)
                .then(
                    if (youLocal || localSeat != null) Modifier.border(
                        hd(2), Color.White, RoundedCornerShape(hd(10)),
                    ) else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // This shows the standing's rank, not the podium slot. Players tied on KOs can
            // therefore show the same number on different steps.
            Text(
                "${row.rank}",
                color = MenuInk,
                fontSize = hsp(if (place == 0) 28 else 22),
                fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black,
            )
        }
    }
}

/** One ordered leaderboard row: rank · boat-coloured dot · name · KOs.
 *  Party seats wear their seat colour and the local player is yellow;
 *  other rows stay navy. */
@Composable
private fun BoardRow(snapshot: GameSnapshot, row: MatchStanding, localPlayers: Int) {
    val localSeat = row.kartId.takeIf { it < localPlayers }
    val highlight = when {
        // A seat colour wins over the local-player yellow. Rows with neither keep the navy fill.
        localSeat != null -> Color(SplitScreen.seatArgb(localSeat))
        row.isLocal && localPlayers == 0 -> MenuYellow
        else -> null
    }
    Row(
        Modifier.fillMaxWidth().height(hd(28))
            .clip(RoundedCornerShape(hd(8)))
            .background(highlight ?: MenuNavyLip)
            .padding(horizontal = hd(10)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Highlighted rows switch to dark ink, because white text would sit on a seat or yellow
        // fill.
        val onRow = if (highlight != null) MenuInk else Color.White
        Text("#${row.rank}", modifier = Modifier.width(hd(30)), color = onRow,
            fontSize = hsp(12), fontWeight = FontWeight.Black)
        Box(
            Modifier.size(hd(10)).clip(CircleShape)
                .background(Color(boatOf(snapshot, row.kartId).accentArgb)),
        )
        Spacer(Modifier.width(hd(8)))
        // The seat prefix takes priority. "(you)" is added only for a local row that is not a
        // party seat.
        Text(
            localSeat?.let { "P${it + 1}  ${row.name}" }
                ?: if (row.isLocal) "${row.name} (you)" else row.name,
            modifier = Modifier.weight(1f), color = onRow, fontSize = hsp(12),
            fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text("${row.score}", color = onRow, fontSize = hsp(14), fontWeight = FontWeight.Black)
        Text(" KOs", color = onRow.copy(alpha = 0.7f), fontSize = hsp(9), fontWeight = FontWeight.Black)
    }
}

/**
 * A kartId with no entry in seatBoatIds falls back to the default boat, so every row still has
 * cover art and an accent colour.
 */
private fun boatOf(snapshot: GameSnapshot, kartId: Int): Boat =
    Boat.fromId(snapshot.seatBoatIds.getOrElse(kartId) { Boat.default.id })

/** An [Int] with its English ordinal suffix (1st, 2nd, 3rd, 4th…). */
private fun Int.ordinal(): String {
    // The 11–13 check runs first, so 11 gives "11th", 112 gives "112th" and 13 gives "13th".
    // Everything else takes its suffix from the last digit, so 22 gives "22nd" and 103 gives
    // "103rd".
    val suffix = if (this % 100 in 11..13) "th" else when (this % 10) {
        1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th"
    }
    return "$this$suffix"
}

// ---- podium rank-block colours ----
private val Gold = Color(0xFFFFD541)
private val GoldLip = Color(0xFFE3B41A)
private val Silver = Color(0xFFD6E2EE)
private val SilverLip = Color(0xFFA9BACB)
private val Bronze = Color(0xFFE8A064)
private val BronzeLip = Color(0xFFC07A40)
