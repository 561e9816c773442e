/*
 * Draws the in-match GPU overlay from one GameSnapshot: every position and size is given in design
 * units whose height is HudArt.DESIGN_HEIGHT, and the draw helpers multiply them by the viewport
 * scale before calling GlSpriteBatch. combatFeedback picks at most one callout from the snapshot's
 * events, and formatClock turns the remaining match time into minutes and seconds. render reads
 * the snapshot and the touch layouts and then draws the leaderboard, clock, HP dock, weapon disc,
 * touch controls and countdown overlays. The companion's pauseBounds repeats render's pause-button
 * arithmetic in pixels, so a tap can be hit-tested against the button without a frame being drawn.
 */
package io.rennetec.render.gl

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameConstants
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.WeaponDisplay
import io.rennetec.render.SplitScreen
import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchPadLayout
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.hud.HudArt
import io.rennetec.ui.hud.RespawnBanner
import io.rennetec.ui.hud.TouchControlGeometry
import io.rennetec.ui.hud.TouchControlTarget
import io.rennetec.ui.hud.TouchPadGeometry
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Colors are packed ARGB ints: toInt() on the Long literal keeps its low 32 bits, so the 0xFF
 * alpha byte ends up in the sign bit.
 */
private const val ICE = 0xFFC7E8FF.toInt()

private const val WHITE = 0xFFFFFFFF.toInt()

internal const val SUN = 0xFFFFD945.toInt()

internal const val MIST = 0xFFCCE6FA.toInt()

internal const val MINT = 0xFF59ED9E.toInt()

internal const val DANGER = 0xFFFF4D61.toInt()

internal const val SHIELD = 0xFF73E3FF.toInt()

internal const val COUNTDOWN_LAST = 0xFFFF7057.toInt()

internal const val TEXT_SHADOW = 0xF2081430.toInt()

internal const val DANGER_SHADOW = 0xF21F0308.toInt()

internal const val COUNTDOWN_SHADOW = 0xD90A244F.toInt()

private const val TOUCH_STICK_SIZE = 176f

private const val TOUCH_STICK_GAP = 18f

/**
 * Returns null when there is no player kart, when no event matches any of the three searches, or
 * when a chosen hit matches none of the cases below.
 */
internal fun combatFeedback(snapshot: GameSnapshot, player: Kart?): HudCombatFeedback? {
    if (player == null) return null
    val pid = player.id
    // Prefer the player's own knockout, then the player's own hit, then any knockout.
    val event = snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.Knockout && (it.kartId == pid || it.sourceKartId == pid)
    } ?: snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.KartHit && (it.kartId == pid || it.sourceKartId == pid)
    } ?: snapshot.events.lastOrNull {
        it.kind == FeedbackEventKind.Knockout
    } ?: return null
    // Only the first two searches can return a KartHit, so the else branch sees hits where the
    // player is the target or the source.
    return when (event.kind) {
        FeedbackEventKind.Knockout -> {
            val source = combatFeedbackRacerName(snapshot, event.sourceKartId)
            val target = combatFeedbackRacerName(snapshot, event.kartId)
            when {
                // A knockout with the same kart as source and target is a self-wipe. For example,
                // kartId 3 and sourceKartId 3 with the player id 3 gives "YOU WIPED OUT!" in the
                // danger color.
                event.kartId == event.sourceKartId && event.kartId == pid -> HudCombatFeedback("YOU WIPED OUT!", DANGER)
                event.kartId == event.sourceKartId -> HudCombatFeedback("$target WIPED OUT", WHITE)
                event.sourceKartId == pid -> HudCombatFeedback("YOU WRECKED $target!", SUN)
                event.kartId == pid -> HudCombatFeedback("$source WRECKED YOU!", DANGER)
                else -> HudCombatFeedback("$source  >  $target", WHITE)
            }
        }
        else -> {
            // Damage rounds to nearest and never shows below 1. An amount of 0.3 rounds to 0 and
            // is raised to 1, while 12.6 shows as 13.
            val damage = event.amount.roundToInt().coerceAtLeast(1)
            val target = snapshot.karts.firstOrNull { it.id == event.kartId }
            when {
                // The shield test reads the player's shieldTimer in this snapshot, not a value
                // stored on the event.
                event.kartId == pid && player.shieldTimer > 0f -> HudCombatFeedback("BLOCKED!", ICE)
                // A hit on the player with no source kart, or with the player as its own source,
                // is reported as a hazard rather than enemy fire.
                event.kartId == pid && (event.sourceKartId == null || event.sourceKartId == pid) -> {
                    HudCombatFeedback("HAZARD  |  -$damage HP", DANGER)
                }
                event.kartId == pid -> HudCombatFeedback("TAKING FIRE  |  -$damage HP", DANGER)
                // If the target kart is not in the snapshot, its shield counts as 0, so the hit
                // falls through to the damage callout.
                event.sourceKartId == pid && (target?.shieldTimer ?: 0f) > 0f -> {
                    HudCombatFeedback("${combatFeedbackRacerName(snapshot, event.kartId)} BLOCKED", ICE)
                }
                event.sourceKartId == pid -> HudCombatFeedback(
                    "HIT ${combatFeedbackRacerName(snapshot, event.kartId)}  |  $damage DMG",
                    MINT,
                )
                else -> null
            }
        }
    }
}

/**
 * A null kart id becomes the fixed label "ARENA"; any other id goes through snapshot.racerLabel.
 */
private fun combatFeedbackRacerName(snapshot: GameSnapshot, id: Int?): String {
    return id?.let(snapshot::racerLabel) ?: "ARENA"
}

/**
 * Fractions are cut off and negative time shows as 00:00. Minutes are never capped, so 125.9 gives
 * "02:05" and 6000 gives "100:00".
 */
internal fun formatClock(seconds: Float): String {
    val total = seconds.toInt().coerceAtLeast(0)
    val minutes = total / 60
    val rest = total % 60
    return "${minutes.toString().padStart(2, '0')}:${rest.toString().padStart(2, '0')}"
}

/**
 * The combat HUD drawn on the GPU: timer and KO capsules, leaderboard, pause
 * button, weapon disc, touch controls, HP dock and countdown overlays.
 *
 * Every piece of text uses the bitmap font ([GlHudFont]).
 */
class GlHud(private val batch: GlSpriteBatch) {

    /**
     * Resolves the named HudArt bitmap to a texture id through the batch on every draw call.
     * getValue throws if the name has no entry in HudArt.bitmaps.
     */
    private fun art(name: String): Int =
        batch.texture(name, HudArt.bitmaps.getValue(name))

    /**
     * Being a getter, this calls batch.texture each time it is read, so render reads it once per
     * frame into font.
     */
    private val fontAtlas: Int get() = batch.texture(FONT_TEXTURE, GlHudFont.atlas)

    fun render(
        snapshot: GameSnapshot,
        viewportWidth: Int,
        viewportHeight: Int,
        touchControlsEnabled: Boolean,
        driveStickX: Float,
        driveStickY: Float,
        touchLayout: TouchControlLayout? = null,
        touchScheme: TouchScheme = TouchScheme.Stick,
        touchPad: TouchPadLayout = TouchPadLayout(),
        turnLeftHeld: Boolean = false,
        turnRightHeld: Boolean = false,
        brakeHeld: Boolean = false,
        hudEnabled: Boolean = true,
        // Split-screen seat: when non-null, the left capsule shows that
        // seat's tag and place, and the timer moves to the right edge.
        splitSeat: Int? = null,
        // Overview flyover: the KO capsule and the pause button are hidden.
        overview: Boolean = false,
    ) {
        // Design space is 810 units tall; its width follows the viewport's
        // aspect, so right-side elements keep their fixed inset.
        val scale = viewportHeight / HudArt.DESIGN_HEIGHT
        // Scale maps design units to pixels, and the design width follows from it. A 1920x1080
        // viewport gives scale 1080/810 ≈ 1.333 and a design width of 1440.
        val designWidth = viewportWidth / scale
        val font = fontAtlas
        // With no player kart, localKart is null: the HP dock, weapon disc, stick and pads are
        // skipped and combatFeedback returns null.
        val localKart = snapshot.karts.firstOrNull { it.isPlayer }
        // Highest score comes first and ties go to the lower id. Scores 5, 5 and 3 on ids 4, 0 and
        // 2 sort as id 0, id 4, id 2.
        val leaderboard = snapshot.karts.sortedWith(
            compareByDescending<Kart> { it.score }.thenBy { it.id },
        )
        val combat = combatFeedback(snapshot, localKart)
        // Health is an integer here, so health * 100 <= 3000 means at most 30 HP, whatever
        // MAX_HEALTH is. Dead karts get no warning.
        val lowHealth =
            if (localKart != null && localKart.alive && localKart.health * 100 <= 3000) {
                localKart
            } else {
                null
            }
        // Placement exists only when touch controls are on and a layout is supplied. Without one,
        // the stick falls back to a 176-unit square at (24, 612).
        val placement = touchLayout?.takeIf { touchControlsEnabled }?.let { TouchControlGeometry.place(it, designWidth) }
        val stickLeft = placement?.stick?.left ?: 24f
        val stickTop = placement?.stick?.top ?: 612f
        val stickSize = placement?.stick?.size ?: TOUCH_STICK_SIZE
        // A non-null pad makes render draw the drive pads instead of the virtual stick, and it
        // also moves the weapon disc onto the pad's fire rectangle.
        val pad = touchLayout?.takeIf { touchControlsEnabled }?.let { TouchPadGeometry.place(touchScheme, it, designWidth, touchPad) }

        if (hudEnabled) {
            if (splitSeat != null) {
                // Left capsule: "P{seat+1}  <name>" + the local kart's
                // place, tinted in the seat's own color.
                val label = "P${splitSeat + 1}  ${snapshot.racerLabel(snapshot.localKartId).take(12)}"
                // Place is 1-based. If no kart is flagged as the player, indexOfFirst returns -1,
                // so the capsule shows "#0".
                val place = leaderboard.indexOfFirst { it.isPlayer } + 1
                // The capsule is as wide as the measured label plus 64 units of padding. The place
                // number is right-aligned 12 units inside its right edge.
                val capsuleWidth = GlHudFont.measure(label, 17f) + 64f
                drawImage(scale, HudArt.HP_PILL, 18f, 16f, capsuleWidth, 34f)
                drawLabel(font, scale, label, 30f, 24f, 17f, SplitScreen.seatArgb(splitSeat))
                drawRightAligned(font, scale, "#$place", 18f + capsuleWidth - 12f, 24f, 17f, 0xFF_FF_FFFF.toInt())
            } else if (touchControlsEnabled) {
                // Compact board listing every kart: place badge, name
                // ("YOU" for the player) and score.
                val playerIndex = leaderboard.indexOfFirst { it.isPlayer }
                val firstKart = leaderboard.getOrNull(if (playerIndex > 0) playerIndex - 1 else 1)

                // The compact board is 24 units of frame plus 28 per kart, so four karts give a
                // height of 136.
                drawImage(scale, HudArt.BOARD, 18f, 16f, 228f, 24f + leaderboard.size * 28f)
                leaderboard.forEachIndexed { i, kartItem ->
                    val rowNumber = leaderboard.indexOf(kartItem) + 1
                    val y = 28f + i.toFloat() * 28f
                    // badge takes a zero-based place, so place 1 uses badge(0).
                    drawImage(scale, HudArt.badge(rowNumber - 1), 28f, y, 24f, 24f)
                    drawCentered(font, scale, rowNumber.toString(), 40f, y + 5f, 13f, 0xFF_FF_FFFF.toInt())
                    // Rival names are cut to 10 characters so they fit between the badge and the
                    // score column.
                    val nameText = if (kartItem.isPlayer) "YOU" else snapshot.racerLabel(kartItem.id).take(10)
                    val nameColor = if (kartItem.isPlayer) 0xFF_FF_D9_45.toInt() else 0xFF_FF_FFFF.toInt()
                    drawLabel(font, scale, nameText, 61f, y + 5f, 15f, nameColor)
                    drawRightAligned(font, scale, kartItem.score.toString(), 231f, y + 5f, 15f, 0xFF_FF_FFFF.toInt())
                }
            } else {
                // Full leaderboard panel: badge, place number, name (+ crown
                // for the player) and score per row.
                drawImage(scale, HudArt.BOARD, 18f, 16f, 248f, maxOf(268f, 42f + leaderboard.size * 34f + 12f))
                // Row highlights and badges are drawn in a first pass and all text in a second, so
                // no badge or highlight covers a label.
                leaderboard.forEachIndexed { i, kart ->
                    if (kart.isPlayer) {
                        val h = 29f
                        drawImage(scale, HudArt.ROW_HIGHLIGHT, 26f, rowCenterY(i) - h * 0.5f, 232f, h)
                    }
                    val size = 24f
                    drawImage(scale, HudArt.badge(i), 46f - size * 0.5f, rowCenterY(i) - size * 0.5f, size, size)
                }
                drawLabel(font, scale, "LEADERBOARD", 32f, 32f, 14f, 0xFF_FF_FFFF.toInt())
                leaderboard.forEachIndexed { i, kart ->
                    drawCentered(font, scale, (i + 1).toString(), 46f, rowCenterY(i) - 6.5f, 13f, if (i == 0) 0xFF_1A_14_08.toInt() else 0xFF_FF_FFFF.toInt())
                    val name = snapshot.racerLabel(kart.id)
                    val nameX = 68f
                    drawLabel(font, scale, name, nameX, rowCenterY(i) - 7.5f, 15f, if (kart.isPlayer) 0xFF_FF_D9_45.toInt() else 0xFF_FF_FFFF.toInt())
                    // The crown sits 4 units after the player's name, using the name's measured
                    // width at the same 15-unit height.
                    if (kart.isPlayer) {
                        drawImage(
                            scale,
                            HudArt.CROWN,
                            nameX + GlHudFont.measure(name, 15f) + 4f,
                            rowCenterY(i) - 8f,
                            16f,
                            16f,
                        )
                    }
                    drawRightAligned(font, scale, kart.score.toString(), 250f, rowCenterY(i) - 8f, 16f, if (kart.isPlayer) 0xFF_FF_D9_45.toInt() else 0xFF_FF_FFFF.toInt())
                }
                // The footer is at a fixed y of 265, just inside the panel's minimum height of
                // 268, so a taller panel leaves it above the bottom rows.
                drawCentered(font, scale, "FIRST TO ${snapshot.scoreToWin} KOs", 142f, 265f, 12f, 0xFF_CC_E6_FA.toInt())
            }

            // Timer capsule: centered, or moved to the right edge in
            // split-screen.
            val clockX = if (splitSeat != null) designWidth - HudArt.CLUSTER_WIDTH - 20f else (designWidth - HudArt.CLUSTER_WIDTH) * 0.5f
            drawImage(scale, HudArt.TIMER, clockX, HudArt.TIMER_Y, HudArt.TIMER_WIDTH, HudArt.TIMER_HEIGHT)
            drawCentered(
                font,
                scale,
                formatClock(snapshot.matchTimeRemainingSec),
                clockX + 88.8f,
                26f,
                22f,
                0xFF_FF_FFFF.toInt(),
            )
            // KO capsule beside the timer, hidden in the overview.
            if (!overview) {
                // The KO capsule starts at the timer's right edge plus KO_GAP, so it follows the
                // timer when the timer moves.
                val scoreX = clockX + HudArt.TIMER_WIDTH + HudArt.KO_GAP
                drawImage(scale, HudArt.KO, scoreX, 14f, HudArt.KO_WIDTH, HudArt.KO_HEIGHT)
                drawCentered(font, scale, "${snapshot.playerScore} KO", scoreX + 69.44f, 26f, 22f, 0xFF_FF_FFFF.toInt())
            }

            // Combat callout and the low-health warning under it, pushed
            // lower when touch controls are shown.
            combat?.let { callout ->
                drawShadowed(font, scale, callout.text, designWidth * 0.5f, 60f + if (touchControlsEnabled) 88f else 16f, 20f, callout.argb, 0xF2_08_14_30.toInt())
            }
            lowHealth?.let { k ->
                drawShadowed(font, scale, "LOW HEALTH  |  ${k.health} HP", designWidth * 0.5f, 60f + if (touchControlsEnabled) 116f else 48f, 18f, 0xFF_FF_4D_61.toInt(), 0xF2_1F_03_08.toInt())
            }

            // Pause button, only outside split-screen and the overview.
            if (splitSeat == null && !overview) {
                // The x, y and width here use the same formula as pauseBounds, so the hit area
                // stays on the drawn button.
                drawImage(scale, HudArt.PAUSE, designWidth - HudArt.PAUSE_WIDTH - HudArt.PAUSE_RIGHT, HudArt.PAUSE_Y, HudArt.PAUSE_WIDTH, HudArt.PAUSE_HEIGHT)
            }

            // HP dock: with touch controls a pill with a health bar at the
            // top; otherwise the heart tile with an HP pill and three pips.
            if (localKart != null && touchControlsEnabled) {
                // The touch dock is a 190-unit pill centered horizontally, 70 units from the top.
                val dockX = (designWidth - 190f) * 0.5f
                val dockY = 70f
                val dockWidth = 190f
                drawImage(scale, HudArt.HP_PILL, dockX, dockY, dockWidth, 28f)
                drawLabel(
                    font,
                    scale,
                    if (localKart.alive) "${localKart.health} HP" else "DOWN",
                    dockX + 10f,
                    dockY + 7f,
                    13f,
                    0xFF_FF_FFFF.toInt(),
                )
                // A dead kart shows an empty bar. With a maximum of 100, health 30 gives a
                // fraction of 0.3, which is drawn with BAR_FILL_LOW at 30 units wide.
                val fraction = if (localKart.alive) (localKart.health.toFloat() / GameConstants.MAX_HEALTH).coerceIn(0f, 1f) else 0f
                val trackX = dockX + 79f
                drawImage(scale, HudArt.BAR_TRACK, trackX, dockY + 10f, 100f, 8f)
                if (fraction > 0f) {
                    val fillArt = if (fraction <= 0.3f) HudArt.BAR_FILL_LOW else HudArt.BAR_FILL
                    drawImage(scale, fillArt, trackX, dockY + 10f, 100f * fraction, 8f)
                }
                if (localKart.alive && localKart.shieldTimer > 0f) {
                    // The shield time rounds up, so 2.1 seconds left shows "STAR 3s" and 0.2 shows
                    // "STAR 1s".
                    drawCentered(font, scale, "STAR ${ceil(localKart.shieldTimer).toInt()}s", designWidth * 0.5f, dockY + 35f, 14f, 0xFF_73_E3_FF.toInt())
                }
            } else if (localKart != null) {
                val heartSize = 58f
                val heartX = 24f
                val heartY = 730f
                drawImage(scale, HudArt.HEART_TILE_TEX, heartX, heartY, heartSize, heartSize)

                val barLeft = heartX + heartSize + 8f
                val barTop = heartY + 8f

                val pillWidth = 118f
                val pillHeight = 28f
                drawImage(scale, HudArt.HP_PILL, barLeft, barTop, pillWidth, pillHeight)
                val hpText = if (localKart.alive) "${localKart.health} HP" else "DOWN"
                drawCentered(font, scale, hpText, barLeft + pillWidth * 0.5f, barTop + 6f, 16f, 0xFF_FF_FFFF.toInt())

                val pipsOn =
                    if (!localKart.alive) {
                        0
                    } else {
                        (ceil(localKart.health * 3f / GameConstants.MAX_HEALTH.coerceAtLeast(1)).toInt()).coerceIn(0, 3)
                    }
                val pipWidth = 34f
                val pipHeight = 10f
                for (i in 0 until 3) {
                    // Each pip is 34 units wide with a 5-unit gap, so the pips start 39 units
                    // apart.
                    val pipX = barLeft + i * (pipWidth + 5f)
                    val pipY = barTop + pillHeight + 6f
                    drawImage(scale, if (i < pipsOn) HudArt.PIP_ON else HudArt.PIP_OFF, pipX, pipY, pipWidth, pipHeight)
                }
                if (localKart.alive && localKart.shieldTimer > 0f) {
                    // Here the shield time is cut off and 1 is added, so 2.1 and 2.0 both show 3s.
                    drawCentered(font, scale, "STAR ${localKart.shieldTimer.toInt() + 1}s", heartX + 93f, heartY - 22f, 14f, 0xFF_73_E3_FF.toInt())
                }
            }
        }

        // Weapon disc with the held item's icon; sits on the fire control
        // when touch controls are placed.
        if (localKart != null && localKart.alive) {
            // The disc's position is chosen in order: the pad's fire rectangle, then the
            // placement's fire control, then a 108-unit disc 24 units from the right edge at y
            // 680. The disc is drawn even when hudEnabled is false.
            val padFire = pad?.of(TouchControlTarget.Fire)
            val weaponSize = padFire?.width ?: placement?.fire?.size ?: 108f
            val weaponX = padFire?.left ?: placement?.fire?.left ?: (designWidth - 24f - 108f)
            val weaponY = padFire?.top ?: placement?.fire?.top ?: 680f
            drawImage(scale, HudArt.WEAPON_DISC, weaponX, weaponY, weaponSize, weaponSize)
            // visibleKind can return null, and then iconFor gives no icon and the ammo chip is
            // skipped.
            val displayKind = WeaponDisplay.visibleKind(localKart.heldPickup, localKart.machineGunTimer)
            val iconArt = HudArt.iconFor(displayKind)
            // The icon keeps a 56/108 ratio to the disc, so a 150-unit disc gets an icon of about
            // 77.8 units.
            val iconSize = 56f * weaponSize / 108f
            if (iconArt != null) {
                drawImage(
                    scale,
                    iconArt,
                    weaponX + (weaponSize - iconSize) * 0.5f,
                    weaponY + (weaponSize - iconSize) * 0.5f - 2f,
                    iconSize,
                    iconSize,
                )
            }
            // Ammo chip beside the disc.
            val displayAmmo = WeaponDisplay.ammoChipCount(displayKind, localKart.heldAmmo, localKart.machineGunTimer)
            if (displayKind != null && displayAmmo != null) {
                // With touch controls, a disc on the left half puts the chip
                // on its right side.
                val movesOut = (placement != null || pad != null) && weaponX + weaponSize * 0.5f < designWidth * 0.5f
                val ammoPlateWidth = 108f
                val ammoPlateHeight = 62f
                val ammoX = if (movesOut) weaponX + weaponSize + 10f else weaponX - 10f - ammoPlateWidth
                // The 62-unit chip is centered vertically on the disc.
                val ammoY = weaponY + (weaponSize - ammoPlateHeight) * 0.5f
                drawImage(scale, HudArt.AMMO_CHIP, ammoX, ammoY, ammoPlateWidth, ammoPlateHeight)
                drawCentered(font, scale, WeaponDisplay.label(displayKind, localKart.heldAmmo), ammoX + ammoPlateWidth * 0.5f, ammoY + 8f, 12f, 0xFF_FF_FFFF.toInt())
                if (iconArt != null) {
                    drawImage(scale, iconArt, ammoX + 12f, ammoY + 26f, 26f, 26f)
                }
                drawCentered(font, scale, displayAmmo.toString(), ammoX + 78f, ammoY + 28f, 22f, 0xFF_FF_FFFF.toInt())
            }
        }

        // Virtual stick when touch controls have no pad placement.
        if (touchControlsEnabled && pad == null && localKart?.alive == true) {
            // The knob is 42% of the well, and reach is the slack on each side. A 176-unit well
            // gives a 73.92-unit knob and a reach of 51.04, so full deflection keeps the knob
            // inside the well.
            val knobSize = stickSize * 0.42f
            val centerX = stickLeft + stickSize * 0.5f
            val centerY = stickTop + stickSize * 0.5f
            // The well is drawn behind the knob with a 0x99 alpha tint.
            drawImage(scale, HudArt.HEART_WELL, centerX - stickSize * 0.5f, centerY - stickSize * 0.5f, stickSize, stickSize, argb = 0x99_FF_FF_FF.toInt())
            val reach = (stickSize - knobSize) * 0.5f
            val offsetX = driveStickX.coerceIn(-1f, 1f) * reach
            val offsetY = driveStickY.coerceIn(-1f, 1f) * reach
            drawImage(scale, HudArt.WEAPON_DISC, centerX + offsetX - knobSize * 0.5f, centerY + offsetY - knobSize * 0.5f, knobSize, knobSize)
        }

        // Drive pads (turn left, turn right, brake), fully opaque while held.
        if (pad != null && localKart?.alive == true) {
            // Only the turn and brake targets have art in this loop. Fire is shown by the weapon
            // disc above, and any other target draws nothing here.
            for (control in pad.controls) {
                val pressedArt =
                    when (control.target) {
                        TouchControlTarget.TurnLeft -> turnLeftHeld
                        TouchControlTarget.TurnRight -> turnRightHeld
                        TouchControlTarget.Brake -> brakeHeld
                        else -> false
                    }
                // A held pad is drawn fully opaque, and an idle pad with a 0xCC alpha tint.
                val alpha = if (pressedArt) 0xFF_FF_FFFF.toInt() else 0xCC_FF_FF_FF.toInt()
                val art =
                    when (control.target) {
                        TouchControlTarget.TurnLeft -> HudArt.TURN_LEFT
                        TouchControlTarget.TurnRight -> HudArt.TURN_RIGHT
                        TouchControlTarget.Brake -> HudArt.PEDAL
                        else -> null
                    }
                if (art != null) {
                    drawImage(scale, art, control.left, control.top, control.width, control.height, argb = alpha)
                }
            }
        }

        // Opening countdown digit, then a brief "GO!" once the match starts.
        if (hudEnabled) {
        val countdown = snapshot.openingCountdownSec
        if (countdown > 0f) {
            // The digit grows within each second of the countdown.
            val revSecond = ceil(countdown).toInt().coerceIn(1, 9)
            val phase = (countdown - (revSecond - 1)).coerceIn(0f, 1f)
            val pop = 128f + 58f * phase
            // Second 2 uses the same value as SUN and second 3 is white. Second 1, and any second
            // from 4 to 9, uses the COUNTDOWN_LAST value.
            val revColor = when (revSecond) {
                2 -> 0xFF_FF_D9_45.toInt()
                3 -> 0xFF_FF_FFFF.toInt()
                else -> 0xFF_FF_70_57.toInt()
            }
            // Putting the top at 248 minus half of pop keeps the digit's vertical middle at 248
            // while its size changes. The shadow offset is 5% of the size.
            drawShadowed(font, scale, revSecond.toString(), designWidth * 0.5f, 248f - pop * 0.5f, pop, revColor, 0xD9_0A_24_4F.toInt(), pop * 0.05f)
        } else if (!snapshot.matchOver && snapshot.matchTimeSec < 0.8f) {
            drawShadowed(font, scale, "GO!", designWidth * 0.5f, 174f, 148f, 0xFF_59_ED_9E.toInt(), 0xD9_0A_24_4F.toInt(), 7.4f)
        }

        // Respawn countdown banner with a pulsing digit.
        val respawnCount = RespawnBanner.secondsRemaining(localKart, snapshot.matchOver)
        if (respawnCount != null && localKart != null) {
            val pulse = RespawnBanner.pulse01(localKart, respawnCount)
            // A pulse of 0 gives a 118-unit digit, and each full unit of pulse adds 52, so 0.5
            // gives 144.
            val size = 118f + 52f * pulse
            val caption = "RESPAWNING IN"
            val captionSize = 28f
            val captionY = 236f
            drawShadowed(font, scale, caption, designWidth * 0.5f, captionY, captionSize, 0xFF_73_E3_FF.toInt(), 0xD9_0A_24_4F.toInt(), 3f)
            // The digit starts 8 units below the caption's bottom: 236 + 28 + 8 = 272.
            drawShadowed(font, scale, respawnCount.toString(), designWidth * 0.5f, captionY + captionSize + 8f, size, 0xFF_FF_FFFF.toInt(), 0xD9_0A_24_4F.toInt(), size * 0.05f)
        }
        } // hudEnabled
    }

    /**
     * Every coordinate and size is multiplied by scale here, so callers work only in design units.
     */
    private fun drawImage(
        scale: Float,
        resource: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        argb: Int = 0xFF_FF_FFFF.toInt(),
    ) = batch.draw(art(resource), x * scale, y * scale, width * scale, height * scale, argb = argb)

    private fun drawLabel(font: Int, scale: Float, text: String, x: Float, y: Float, height: Float, argb: Int) =
        batch.drawText(font, text, x * scale, y * scale, height * scale, argb)

    /**
     * Text width is measured at the design-unit height, so half of it is subtracted before
     * scaling.
     */
    private fun drawCentered(font: Int, scale: Float, text: String, centerX: Float, y: Float, height: Float, argb: Int) =
        drawLabel(font, scale, text, centerX - GlHudFont.measure(text, height) * 0.5f, y, height, argb)

    private fun drawRightAligned(font: Int, scale: Float, text: String, right: Float, y: Float, height: Float, argb: Int) =
        drawLabel(font, scale, text, right - GlHudFont.measure(text, height), y, height, argb)

    /** Draws centered text over a shadow copy shifted by [offset]. */
    private fun drawShadowed(font: Int, scale: Float, text: String, centerX: Float, y: Float, height: Float, argb: Int, shadow: Int, offset: Float = 2f) {
        // The shadow is drawn first and offset down and right, so the main text drawn next lands
        // on top of it.
        drawCentered(font, scale, text, centerX + offset, y + offset, height, shadow)
        drawCentered(font, scale, text, centerX, y, height, argb)
    }

    /**
     * Rows are 34 units apart, starting 58 units down, with centers at 58 + 17 + 34·index. Row 0
     * is at 75 and row 2 at 143.
     */
    private fun rowCenterY(index: Int): Float = 58f + index * 34f + 17f

    companion object {
        private const val FONT_TEXTURE = "hud/font-atlas"

        /**
         * Pause-button bounds in pixel coordinates (x, y, w, h) for hit
         * testing - the mirror of the button [render] draws (88 units,
         * inset 20 from the top-right corner of the design space).
         */
        fun pauseBounds(viewportWidth: Int, viewportHeight: Int): FloatArray {
            // Scale and design width are worked out the same way as in render. The result is in
            // pixels and is a square whose side is PAUSE_WIDTH times scale.
            val scale = viewportHeight / HudArt.DESIGN_HEIGHT
            val designWidth = viewportWidth / scale
            val size = HudArt.PAUSE_WIDTH
            return floatArrayOf((designWidth - size - HudArt.PAUSE_RIGHT) * scale, HudArt.PAUSE_Y * scale, size * scale, size * scale)
        }

        /**
         * The bounds array is read as [x, y, width, height], and all four edges count as inside.
         */
        fun contains(bounds: FloatArray, x: Float, y: Float): Boolean =
            x >= bounds[0] && x <= bounds[0] + bounds[2] && y >= bounds[1] && y <= bounds[1] + bounds[3]
    }
}
