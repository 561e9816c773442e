/*
 * Draws the match HUD in Compose inside a fixed design space 810 units tall. HudFrame measures its
 * box, derives the dp per unit and the width in units, and hands a HudSpace to each piece, which
 * places its art and labels by design coordinates through box and Label. GameHud composes the
 * leaderboard, clock, player dock, pause button and banners for a single view. PaneHud draws a
 * compact version for one split-screen seat. SplitGameHud lays out the panes with
 * SplitScreen.viewports and fills a free pane with a spectator overview. Converted HUD images are
 * cached by name.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.game.GameConstants
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.MatchPhase
import io.rennetec.game.WeaponDisplay
import io.rennetec.render.SplitScreen
import io.rennetec.render.gl.COUNTDOWN_LAST
import io.rennetec.render.gl.COUNTDOWN_SHADOW
import io.rennetec.render.gl.DANGER
import io.rennetec.render.gl.DANGER_SHADOW
import io.rennetec.render.gl.MINT
import io.rennetec.render.gl.MIST
import io.rennetec.render.gl.SHIELD
import io.rennetec.render.gl.SUN
import io.rennetec.render.gl.TEXT_SHADOW
import io.rennetec.render.gl.combatFeedback
import io.rennetec.render.gl.formatClock
import io.rennetec.render.viewedBy
import io.rennetec.settings.TouchControlLayout
import io.rennetec.ui.hud.HudArt
import io.rennetec.ui.hud.RespawnBanner
import io.rennetec.ui.hud.TouchControlGeometry
import io.rennetec.ui.hud.TouchControlSquare
import io.rennetec.ui.hud.toComposeImage
import kotlin.math.ceil
import kotlin.math.roundToInt

// The Compose HUD shown over the scene where the scene leaves its own HUD off: the same pieces,
// places and colours as the GL HUD (render/gl/GlHud.kt), in its design space of 810 units tall.

private val Sun = Color(SUN)
/**
 * These are Compose colours built from the shared HUD ARGB constants, so both HUDs draw from one
 * palette.
 */
private val Mist = Color(MIST)
private val Mint = Color(MINT)
private val Danger = Color(DANGER)
private val Shield = Color(SHIELD)
private val CountdownLast = Color(COUNTDOWN_LAST)
private val TextShadow = Color(TEXT_SHADOW)
private val DangerShadow = Color(DANGER_SHADOW)
private val CountdownShadow = Color(COUNTDOWN_SHADOW)

/**
 * The cache maps an art name to its converted image. It fills on first use and is never cleared,
 * and only HudWeaponImage touches it.
 */
private val hudImages = HashMap<String, ImageBitmap>()

/** One [HudArt] cell by name (e.g. "hud/weapon-disc.png"), stretched over [modifier]. */
@Composable
fun HudWeaponImage(name: String, modifier: Modifier = Modifier) {
    // getValue throws for a name that HudArt.bitmaps lacks. The conversion runs once per name.
    val image = hudImages.getOrPut(name) { HudArt.bitmaps.getValue(name).toComposeImage() }
    // FillBounds stretches the image to the box and ignores its aspect ratio.
    Image(image, null, modifier, contentScale = ContentScale.FillBounds)
}

/** HUD design space: [unit] dp per design unit; [width] design units wide. */
private class HudSpace(val unit: Float, val width: Float) {
    /**
     * Every coordinate and size is multiplied by unit. In a 405 dp tall frame unit is 0.5, so
     * box(18, 16, 248, 268) sits at (9, 8) dp and measures 124×134 dp.
     */
    fun box(x: Float, y: Float, w: Float, h: Float): Modifier =
        Modifier.offset((x * unit).dp, (y * unit).dp).size((w * unit).dp, (h * unit).dp)
}

@Composable
private fun HudFrame(modifier: Modifier, content: @Composable HudSpace.() -> Unit) {
    BoxWithConstraints(modifier) {
        // The floor of 0.01 keeps unit positive, so width stays finite even when the frame has
        // zero height.
        val unit = (maxHeight.value / 810f).coerceAtLeast(0.01f)
        // The width in design units follows the frame's aspect: a 1440×810 dp frame gives unit 1
        // and a width of 1440.
        HudSpace(unit, maxWidth.value / unit).content()
    }
}

/** Font size for text [height] design units tall. */
@Composable
private fun HudSpace.hudSp(height: Float) = (height * unit / LocalDensity.current.fontScale).sp

@Composable
private fun HudSpace.Art(name: String, x: Float, y: Float, w: Float, h: Float) = HudWeaponImage(name, box(x, y, w, h))

/** Text [height] units tall at ([x], [y]); [along] 0, 0.5 or 1 anchors x at its start, centre or end. */
@Composable
private fun HudSpace.Label(
    text: String,
    x: Float,
    y: Float,
    height: Float,
    color: Color,
    along: Float = 0f,
    shadow: Color? = null,
    lift: Float = 2f,
) {
    // The shadow is the same label drawn first, offset down and right by lift, so the main text
    // paints over it. The shadow copy gets no shadow of its own.
    if (shadow != null) Label(text, x + lift, y + lift, height, shadow, along)
    // hudSp divides by the font scale, so text keeps its design height whatever the user's
    // font-size setting.
    val size = hudSp(height)
    Text(
        text,
        Modifier.layout { measurable, _ ->
            val placeable = measurable.measure(Constraints())
            // The layout reports zero size, so a label takes no room among its siblings and is
            // positioned only by its offset.
            layout(0, 0) {
                // along shifts x left by a share of the measured width: along 0.5 on an 80 px text
                // moves it 40 px, centring it on x.
                placeable.place((x * unit).dp.roundToPx() - (along * placeable.width).roundToInt(), (y * unit).dp.roundToPx())
            }
        },
        color = color, fontSize = size, lineHeight = size, fontWeight = FontWeight.Black, maxLines = 1, softWrap = false,
    )
}

/** Full leaderboard panel: badge, place, name (crown for the player) and score, then the KO target. */
@Composable
private fun HudSpace.Leaderboard(snapshot: GameSnapshot, board: List<Kart>) {
    // The panel grows with the board at 42 for the header, 34 per row and 12 at the bottom, but
    // never below 268. Six karts need 258, so they get 268; eight karts get 326.
    val height = maxOf(268f, 42f + board.size * 34f + 12f)
    Art(HudArt.BOARD, 18f, 16f, 248f, height)
    Label("LEADERBOARD", 32f, 32f, 14f, Color.White)
    board.forEachIndexed { i, kart ->
        val center = 58f + i * 34f + 17f
        // Row i is centred at 58 + 34·i + 17, so row 0 centres at 75. The 29-unit highlight is
        // centred on that line.
        if (kart.isPlayer) Art(HudArt.ROW_HIGHLIGHT, 26f, center - 14.5f, 232f, 29f)
        Art(HudArt.badge(i), 34f, center - 12f, 24f, 24f)
        Label((i + 1).toString(), 46f, center - 6.5f, 13f, if (i == 0) Color(0xFF1A1408) else Color.White, 0.5f)
        val color = if (kart.isPlayer) Sun else Color.White
        // The name and crown share a Row, so the crown follows the name's actual rendered width.
        Row(Modifier.offset((68f * unit).dp, ((center - 8f) * unit).dp), verticalAlignment = Alignment.CenterVertically) {
            Text(snapshot.racerLabel(kart.id), color = color, fontSize = hudSp(15f), fontWeight = FontWeight.Black, maxLines = 1)
            if (kart.isPlayer) HudWeaponImage(HudArt.CROWN, Modifier.padding(start = (4f * unit).dp).size((16f * unit).dp))
        }
        // With along 1 the score is right-aligned at x 250.
        Label(kart.score.toString(), 250f, center - 8f, 16f, color, 1f)
    }
    // The footer sits 19 units above the panel's bottom edge, which lies at 16 + height.
    Label("FIRST TO ${snapshot.scoreToWin} KOs", 142f, 16f + height - 19f, 12f, Mist, 0.5f)
}

/** Timer capsule at [clockX] (overtime counts down its own clock in red) and the KO capsule beside it. */
@Composable
private fun HudSpace.Clock(snapshot: GameSnapshot, clockX: Float, showKo: Boolean) {
    // Overtime switches the clock to the overtime time remaining and to the last-seconds colour.
    val overtime = snapshot.phase == MatchPhase.Overtime
    Art(HudArt.TIMER, clockX, 14f, 148f, 46f)
    Label(
        formatClock(if (overtime) snapshot.overtimeRemainingSec else snapshot.matchTimeRemainingSec),
        clockX + 88.8f, 26f, 22f, if (overtime) CountdownLast else Color.White, 0.5f,
    )
    // The small caption uses a shadow lift of 1 instead of the default 2.
    if (overtime) Label("OVERTIME", clockX + 74f, 62f, 12f, CountdownLast, 0.5f, TextShadow, 1f)
    // The KO capsule starts 158 units right of the timer and is 112 wide, so the group spans 270
    // units. Callers use that width to centre or right-align it.
    if (showKo) {
        Art(HudArt.KO, clockX + 158f, 14f, 112f, 46f)
        Label("${snapshot.playerScore} KO", clockX + 158f + 69.44f, 26f, 22f, Color.White, 0.5f)
    }
}

/** Combat callout, low-health warning, HP dock and weapon disc for the local kart [you]. */
@Composable
private fun HudSpace.Player(snapshot: GameSnapshot, you: Kart?, fire: TouchControlSquare?) {
    // A null result from combatFeedback draws nothing. Otherwise its text and ARGB are carried on
    // as a Compose Color for the label.
    combatFeedback(snapshot, you)?.let { ComposeCombatFeedback(it.text, Color(it.argb)) }?.let {
        Label(it.text, width * 0.5f, 76f, 20f, it.color, 0.5f, TextShadow)
    }
    // Without a player kart only the callout is shown.
    if (you == null) return
    if (you.alive && you.health <= 30) {
        Label("LOW HEALTH  |  ${you.health} HP", width * 0.5f, 108f, 18f, Danger, 0.5f, DangerShadow)
    }
    Art(HudArt.HEART_TILE_TEX, 24f, 730f, 58f, 58f)
    Art(HudArt.HP_PILL, 90f, 738f, 118f, 28f)
    Label(if (you.alive) "${you.health} HP" else "DOWN", 149f, 744f, 16f, Color.White, 0.5f)
    // Pips round up in thirds of the maximum health: exactly half health gives ceil(1.5) = 2. Any
    // positive health shows at least one pip, and a down kart shows none.
    val pipsOn = if (you.alive) ceil(you.health * 3f / GameConstants.MAX_HEALTH).toInt().coerceIn(0, 3) else 0
    for (i in 0 until 3) Art(if (i < pipsOn) HudArt.PIP_ON else HudArt.PIP_OFF, 90f + i * 39f, 772f, 34f, 10f)
    if (you.alive && you.shieldTimer > 0f) {
        // Truncating and adding 1 makes 2.3 seconds of shield read "STAR 3s".
        Label("STAR ${you.shieldTimer.toInt() + 1}s", 117f, 708f, 14f, Shield, 0.5f)
    }
    // A down kart gets no weapon disc.
    if (!you.alive) return
    // Without a touch layout the disc is 108 units, 24 from the right edge at y 680. With one, the
    // disc takes the fire control's square.
    val size = fire?.size ?: 108f
    val x = fire?.left ?: (width - 24f - 108f)
    val y = fire?.top ?: 680f
    Art(HudArt.WEAPON_DISC, x, y, size, size)
    val kind = WeaponDisplay.visibleKind(you.heldPickup, you.machineGunTimer)
    val icon = HudArt.iconFor(kind)
    // The icon scales with the disc at 56/108 of its size, so a 162-unit disc gets an 84-unit
    // icon.
    val iconSize = 56f * size / 108f
    if (icon != null) Art(icon, x + (size - iconSize) * 0.5f, y + (size - iconSize) * 0.5f - 2f, iconSize, iconSize)
    val ammo = WeaponDisplay.ammoChipCount(kind, you.heldAmmo, you.machineGunTimer)
    // The ammo chip appears only when there is both a visible weapon and a count to show.
    if (kind != null && ammo != null) {
        // A disc on the left half of a touch layout puts the chip on its right.
        val ammoX = if (fire != null && x + size * 0.5f < width * 0.5f) x + size + 10f else x - 118f
        // The 62-unit chip is centred vertically on the disc.
        val ammoY = y + (size - 62f) * 0.5f
        Art(HudArt.AMMO_CHIP, ammoX, ammoY, 108f, 62f)
        Label(WeaponDisplay.label(kind, you.heldAmmo), ammoX + 54f, ammoY + 8f, 12f, Color.White, 0.5f)
        if (icon != null) Art(icon, ammoX + 12f, ammoY + 26f, 26f, 26f)
        Label(ammo.toString(), ammoX + 78f, ammoY + 28f, 22f, Color.White, 0.5f)
    }
}

/** Opening countdown digit, then "GO!", and the respawn countdown of [you]. */
@Composable
private fun HudSpace.Banners(snapshot: GameSnapshot, you: Kart?) {
    val countdown = snapshot.openingCountdownSec
    if (countdown > 0f) {
        // The digit is the countdown rounded up: 2.3 seconds left shows 3. It is clamped to 1..9.
        val second = ceil(countdown).toInt().coerceIn(1, 9)
        // The size grows with the fraction left of the current second. At 2.3 seconds the fraction
        // is 0.3, giving 128 + 17.4 = 145.4, so each digit starts at 186 and shrinks to 128.
        val pop = 128f + 58f * (countdown - (second - 1)).coerceIn(0f, 1f)
        val color = when (second) { 2 -> Sun; 3 -> Color.White; else -> CountdownLast }
        // Placing y at 248 minus half the size keeps the digit centred near y 248 as it shrinks.
        // The shadow lift is 5% of the size.
        Label(second.toString(), width * 0.5f, 248f - pop * 0.5f, pop, color, 0.5f, CountdownShadow, pop * 0.05f)
    } else if (!snapshot.matchOver && snapshot.matchTimeSec < 0.8f) {
        // "GO!" shows only during the first 0.8 seconds of match time once the countdown is over,
        // and not after the match ends.
        Label("GO!", width * 0.5f, 174f, 148f, Mint, 0.5f, CountdownShadow, 7.4f)
    }
    // A null from RespawnBanner hides the respawn banner.
    val seconds = RespawnBanner.secondsRemaining(you, snapshot.matchOver)
    if (seconds != null && you != null) {
        // The digit's size is 118 plus 52 times RespawnBanner's pulse value.
        val size = 118f + 52f * RespawnBanner.pulse01(you, seconds)
        Label("RESPAWNING IN", width * 0.5f, 236f, 28f, Shield, 0.5f, CountdownShadow, 3f)
        Label(seconds.toString(), width * 0.5f, 272f, size, Color.White, 0.5f, CountdownShadow, size * 0.05f)
    }
}

/**
 * The single-view HUD: leaderboard, timer and KO capsules, callouts, pause button (its press is
 * consumed, so it never fires), HP dock, weapon disc and banners. With a [touchLayout] the weapon
 * disc sits on the fire control.
 */
@Composable
fun GameHud(
    snapshot: GameSnapshot,
    onPause: () -> Unit,
    modifier: Modifier = Modifier,
    touchLayout: TouchControlLayout? = null,
) {
    HudFrame(modifier) {
        // The first kart flagged isPlayer is the one the dock describes; you is null when no kart
        // is flagged.
        val you = snapshot.karts.firstOrNull { it.isPlayer }
        Leaderboard(snapshot, snapshot.karts.sortedWith(GameHudScoreThenIdComparator(GameHudScoreComparator())))
        // The 270-unit clock group is centred: on a frame 1440 units wide it starts at 585.
        Clock(snapshot, (width - 270f) * 0.5f, showKo = true)
        // The fire square is placed for this HUD's width, so the weapon disc lines up with the
        // touch control.
        Player(snapshot, you, touchLayout?.let { TouchControlGeometry.place(it, width).fire })
        HudWeaponImage(
            HudArt.PAUSE,
            box(width - 88f - 20f, 20f, 88f, 88f).pointerInput(onPause) {
                awaitEachGesture {
                    // Each touch-down calls onPause at once without waiting for the release. The
                    // down is first marked consumed for other pointer handlers.
                    awaitFirstDown().consume()
                    onPause()
                }
            },
        )
        // Banners are composed last, so they draw above every other HUD piece.
        Banners(snapshot, you)
    }
}

/** One party seat's pane: "P1  NAME  #place" capsule in the seat colour, the clock on the right, and the seat's own dock. */
@Composable
fun PaneHud(snapshot: GameSnapshot, seat: Int, modifier: Modifier = Modifier) {
    HudFrame(modifier) {
        val you = snapshot.karts.firstOrNull { it.isPlayer }
        // The place is the player's index in the sorted board plus one. With no player kart,
        // indexOfFirst gives −1 and the place is 0.
        val place = snapshot.karts.sortedWith(PaneHudScoreThenIdComparator(PaneHudScoreComparator())).indexOfFirst { it.isPlayer } + 1
        // The capsule's size comes from its content: the pill art fills whatever size the Row
        // gives the Box.
        Box(Modifier.offset((18f * unit).dp, (16f * unit).dp).height((34f * unit).dp)) {
            HudWeaponImage(HudArt.HP_PILL, Modifier.matchParentSize())
            Row(Modifier.padding(horizontal = (12f * unit).dp), verticalAlignment = Alignment.CenterVertically) {
                val size = hudSp(17f)
                // The label is cut to 12 characters and coloured by seat, so each pane's capsule
                // matches its seat colour.
                Text("P${seat + 1}  ${snapshot.racerLabel(snapshot.localKartId).take(12)}", color = Color(SplitScreen.seatArgb(seat)), fontSize = size, fontWeight = FontWeight.Black, maxLines = 1)
                Spacer(Modifier.width((12f * unit).dp))
                Text("#$place", color = Color.White, fontSize = size, fontWeight = FontWeight.Black, maxLines = 1)
            }
        }
        // The clock group is right-aligned with a 20-unit margin.
        Clock(snapshot, width - 270f - 20f, showKo = true)
        // Passing no fire square keeps the weapon disc at its default bottom-right position.
        Player(snapshot, you, null)
        Banners(snapshot, you)
    }
}

/**
 * The party HUD: one [PaneHud] per seat in the split-screen panes of [split] seats; with three
 * seats the free quadrant shows the whole board and the clock, as the overview does.
 */
@Composable
fun SplitGameHud(party: GameSnapshot, split: Int, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        // The same panes and gutter as the split scene draws under this HUD.
        val gap = (SplitScreen.GAP_DP * (maxHeight.value / 810f).coerceIn(1f, 3f)).roundToInt()
        // The box size is rounded to whole dp before the panes are computed.
        val panes = SplitScreen.viewports(split, maxWidth.value.roundToInt(), maxHeight.value.roundToInt(), gap)
        panes.forEachIndexed { index, pane ->
            val at = Modifier.offset(pane.x.dp, pane.y.dp).size(pane.width.dp, pane.height.dp)
            // The first split panes belong to seats. Any further pane is drawn, as the overview,
            // only when SplitScreen.hasOverview allows it.
            if (index < split) {
                // PaneHud reads the player kart and localKartId from this per-seat snapshot.
                PaneHud(party.viewedBy(index), index, at)
            } else if (SplitScreen.hasOverview(split)) {
                HudFrame(at) {
                    // Clearing every isPlayer flag and setting localKartId to −1 leaves the board
                    // with no highlight and no crown.
                    val spectator = party.copy(karts = party.karts.map { if (it.isPlayer) it.copy(isPlayer = false) else it }, localKartId = -1)
                    Leaderboard(spectator, spectator.karts.sortedWith(SplitGameHudScoreThenIdComparator(SplitGameHudScoreComparator())))
                    // showKo is false because no single player's KO count applies to the overview.
                    Clock(spectator, (width - 270f) * 0.5f, showKo = false)
                    Banners(spectator, null)
                }
            }
        }
    }
}
