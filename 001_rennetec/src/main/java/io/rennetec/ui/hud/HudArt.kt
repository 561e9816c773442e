/*
 * Draws every in-match HUD image in code and keeps the design-pixel sizes the layout is built on.
 * Each private painter gets a canvas from canvas(), which multiplies the design size by
 * SUPERSAMPLE. It draws shapes whose coordinates are scaled by the same factor and returns the
 * result of toBitmap(). The lazy bitmaps map runs every painter once, on first read, and stores
 * each result under its cell-name constant. iconFor, badge and healthFill turn game state into
 * keys of that map; the map's badge and health keys are built by the same functions, so a clamped
 * rank or level always finds a stored image.
 */
package io.rennetec.ui.hud

import io.rennetec.game.PickupKind

/**
 * Procedurally drawn art for the in-match HUD, plus the design-pixel layout
 * constants the plates are sized for.
 *
 * Every plate is painted into a [HudCanvas] at [SUPERSAMPLE]x the design
 * size and exposed through [bitmaps], keyed by its cell name.
 */
object HudArt {

    /** The design resolution the HUD coordinates in this file are authored against. */
    const val DESIGN_WIDTH = 1440f
    /**
     * 1440 by 810 is a 16:9 frame, and every size constant below is in these design pixels, not in
     * canvas pixels.
     */
    const val DESIGN_HEIGHT = 810f

    /**
     * Each painter multiplies design sizes and coordinates by this factor, so at 2 a 64x64 icon
     * becomes a 128x128 canvas; healthFillTexture also works in these scaled pixels, so changing
     * the value rescales every cell together.
     */
    private const val SUPERSAMPLE = 2

    // ---- Bitmap cell names ----------------------------------------------

    // Scoreboard card.
    const val BOARD = "hud/board.png"
    /**
     * Painted at the card width minus BOARD_ROW_INSET on each side, 248 − 16 = 232 design px wide
     * and 29 tall, which leaves 5 px of a 34 px row uncovered.
     */
    const val ROW_HIGHLIGHT = "hud/row-highlight.png"

    // Round-timer + KO pills and the leader crown.
    const val TIMER = "hud/timer.png"
    const val KO = "hud/ko.png"
    const val CROWN = "hud/crown.png"
    const val ACTION_LABEL = "hud/action-label.png"

    // Meters and pause button.
    const val BAR_TRACK = "hud/bar-track.png"
    /**
     * BAR_FILL and BAR_FILL_LOW both come from barFill and differ only in their two gradient
     * colours, so they share the same size and inset.
     */
    const val BAR_FILL = "hud/bar-fill.png"
    const val BAR_FILL_LOW = "hud/bar-fill-low.png"
    const val PAUSE = "hud/pause.png"

    // Tactile controls.
    const val TURN_LEFT = "hud/turn-left.png"
    const val TURN_RIGHT = "hud/turn-right.png"
    const val PEDAL = "hud/pedal.png"

    // Action cluster.
    const val HEART_WELL = "hud/heart-well.png"
    /**
     * HEART_DISC and WEAPON_DISC come from the same actionDisc painter: the heart variant is a
     * translucent face with rings and a heart, the weapon variant a solid two-tone face.
     */
    const val HEART_DISC = "hud/heart-disc.png"
    /**
     * A map key, unlike HEART_TILE below, which is the tile's 58 design px size.
     */
    const val HEART_TILE_TEX = "hud/heart-tile.png"
    const val HP_PILL = "hud/hp-pill.png"
    const val PIP_ON = "hud/pip-on.png"
    const val PIP_OFF = "hud/pip-off.png"
    const val AMMO_CHIP = "hud/ammo-chip.png"
    const val WEAPON_DISC = "hud/weapon-disc.png"
    const val ICON_ROCKET = "hud/icon-rocket.png"
    const val ICON_RAPID = "hud/icon-rapid.png"
    const val ICON_SHIELD = "hud/icon-shield.png"
    const val ICON_MINE = "hud/icon-mine.png"
    const val ICON_BOOST = "hud/icon-boost.png"
    const val ICON_BASH = "hud/icon-bash.png"
    const val ICON_NUKE = "hud/icon-nuke.png"
    const val ICON_SNOW = "hud/icon-snow.png"
    const val ICON_CANNON = "hud/icon-cannon.png"
    const val ICON_GRENADE = "hud/icon-grenade.png"
    const val ICON_STAR = "hud/icon-star.png"
    const val ICON_MACE = "hud/icon-mace.png"
    const val ICON_MG = "hud/icon-mg.png"
    const val ICON_FAKE = "hud/icon-fake.png"

    // Timer-pill and chip aliases, plus the meter bar size (design px).
    const val PILL = TIMER
    const val PILL_Y = 14f
    const val PILL_WIDTH = 148f
    const val PILL_HEIGHT = 46f
    const val PILL_BAR_X = 0f
    const val PILL_BAR_Y = 0f
    /**
     * Design size of BAR_TRACK and both bar fills; at SUPERSAMPLE 2 each one is a 240x36 canvas.
     */
    const val PILL_BAR_WIDTH = 120f
    const val PILL_BAR_HEIGHT = 18f
    /**
     * Half of PILL_WIDTH: 148 / 2 = 74.
     */
    const val PILL_TIMER_CENTER_X = 74f
    /**
     * Alias of WEAPON_DISC, so CHIP returns the solid action disc, not AMMO_CHIP.
     */
    const val CHIP = WEAPON_DISC
    // ---- Scoreboard card (design px) ------------------------------------
    const val BOARD_X = 18f
    const val BOARD_Y = 16f
    const val BOARD_WIDTH = 248f
    /**
     * At SUPERSAMPLE 2 the card canvas is 496x536 pixels.
     */
    const val BOARD_HEIGHT = 268f

    /** Header label centre line, from the card's top. */
    const val BOARD_HEADER_Y = 16f

    /** First row's top edge from the card's top. */
    const val BOARD_ROW_TOP = 42f
    /**
     * Six rows of this height stacked from BOARD_ROW_TOP end at 42 + 6 × 34 = 246, four px above
     * BOARD_FOOTER_Y; BADGE_COLORS also has six entries.
     */
    const val BOARD_ROW_HEIGHT = 34f

    /** Rank-badge centre x from the card's left. */
    const val BOARD_BADGE_CENTER_X = 28f
    /**
     * badgeTexture paints on a 24 design px canvas, twice this radius.
     */
    const val BOARD_BADGE_RADIUS = 12f

    /** Name column left edge from the card's left. */
    const val BOARD_NAME_X = 50f

    /** Score column right edge from the card's left. */
    const val BOARD_SCORE_RIGHT = 232f

    /** Row highlight's inset from the card's left/right. */
    const val BOARD_ROW_INSET = 8f

    /** Footer centre line from the card's top. */
    const val BOARD_FOOTER_Y = 250f

    /** Crown glyph size. */
    const val CROWN_SIZE = 16f

    // ---- Timer + KO pills (design px) -----------------------------------
    const val TIMER_WIDTH = 148f
    const val TIMER_HEIGHT = 46f
    const val KO_WIDTH = 112f
    const val KO_HEIGHT = 46f
    const val KO_GAP = 10f
    /**
     * 148 + 112 + 10 = 270 design px: the timer pill, the KO pill and the gap between them.
     */
    const val CLUSTER_WIDTH = TIMER_WIDTH + KO_WIDTH + KO_GAP
    const val TIMER_Y = 14f
    const val PAUSE_WIDTH = 88f
    const val PAUSE_HEIGHT = 88f
    const val PAUSE_Y = 20f
    const val PAUSE_RIGHT = 20f

    // ---- Action cluster (design px) -------------------------------------
    const val ACTION_SIZE = 108f
    const val ACTION_MARGIN = 24f
    const val ACTION_BOTTOM = 22f

    // ---- Health cluster (design px) -------------------------------------
    const val HEART_TILE = 58f
    const val HP_PILL_WIDTH = 118f
    const val HP_PILL_HEIGHT = 28f
    const val PIP_WIDTH = 34f
    const val PIP_HEIGHT = 10f
    const val PIP_GAP = 5f
    const val HEALTH_CLUSTER_WIDTH = 186f
    /**
     * The width equals HEART_TILE + HP_PILL_WIDTH + 10 (58 + 118 + 10), and the height equals
     * HEART_TILE.
     */
    const val HEALTH_CLUSTER_HEIGHT = 58f

    // ---- Ammo cluster (design px) ---------------------------------------
    const val AMMO_CHIP_WIDTH = 108f
    const val AMMO_CHIP_HEIGHT = 62f
    const val AMMO_CHIP_GAP = 10f
    const val ACTION_LABEL_WIDTH = 218f
    const val ACTION_LABEL_HEIGHT = 30f

    /** Rank-badge fill colours, indexed by rank. */
    private val BADGE_COLORS = listOf(
        0xFFF5C518.toInt(),  // 0 gold
        0xFFE4454A.toInt(),  // 1 red
        0xFF3B7FE8.toInt(),  // 2 blue
        0xFF3DCC5A.toInt(),  // 3 green
        0xFFF0A020.toInt(),  // 4 orange
        0xFF9B5FE8.toInt()   // 5 purple
    )

    /** Every HUD cell, keyed by its name; painted once on first access. */
    val bitmaps: Map<String, HudBitmap> by lazy { buildMap {
        // Kotlin's default lazy is synchronized, so the first read paints all 52 cells on the
        // calling thread and later reads return the same map; every key is distinct, so no put
        // overwrites another.
        put(BOARD, board())
        put(ROW_HIGHLIGHT, rowHighlight())
        put(TIMER, timerBadge())
        put(KO, koBadge())
        put(CROWN, crown())
        put(ACTION_LABEL, actionLabelChip())
        put(BAR_TRACK, barTrack())
        // Only these two colour arguments separate the normal fill from the low fill.
        put(BAR_FILL, barFill(0xFF2BD6C0.toInt(), 0xFF74F0C8.toInt()))
        put(BAR_FILL_LOW, barFill(0xFFFF8A4C.toInt(), 0xFFFF4D63.toInt()))
        put(PAUSE, pause())
        put(TURN_LEFT, turnButton(pointLeft = true))
        put(TURN_RIGHT, turnButton(pointLeft = false))
        put(PEDAL, pedal())
        // Heart well + action chrome.
        put(HEART_WELL, heartWell())
        put(HEART_DISC, actionDisc(includeHeart = true, solid = false))
        put(HEART_TILE_TEX, heartTile())
        put(HP_PILL, hpPill())
        put(PIP_ON, pip(on = true))
        put(PIP_OFF, pip(on = false))
        put(AMMO_CHIP, ammoChip())
        put(WEAPON_DISC, actionDisc(includeHeart = false, solid = true))
        put(ICON_ROCKET, weaponIconRocket())
        put(ICON_RAPID, weaponIconRapid())
        put(ICON_SHIELD, weaponIconShield())
        put(ICON_MINE, weaponIconMine())
        put(ICON_BOOST, weaponIconBoost())
        put(ICON_BASH, weaponIconBash())
        put(ICON_NUKE, weaponIconNuke())
        put(ICON_SNOW, weaponIconSnow())
        put(ICON_CANNON, weaponIconCannon())
        put(ICON_GRENADE, weaponIconGrenade())
        put(ICON_STAR, weaponIconStar())
        put(ICON_MACE, weaponIconMace())
        put(ICON_MG, weaponIconMg())
        put(ICON_FAKE, weaponIconFake())
        // Keys come from badge(it) for it in 0..5, the same function callers use, so badge(rank)
        // for any rank hits one of these six entries after clamping.
        repeat(BADGE_COLORS.size) { put(badge(it), badgeTexture(BADGE_COLORS[it])) }
        // One health-fill mask per level (0..10).
        for (level in 0..10) put(healthFill(level), healthFillTexture(level))
    } }

    /** The ammo icon cell for [kind], or `null` when there is no pickup. */
    fun iconFor(kind: PickupKind?): String? = when (kind) {
        // With no pickup there is no icon cell, so the caller gets null rather than a key.
        null -> null
        // The when has no else branch, so a new PickupKind constant fails to compile until it is
        // mapped here; the cell names need not match the kind, for example Torpedo maps to
        // ICON_ROCKET.
        PickupKind.Torpedo -> ICON_ROCKET
        PickupKind.DeckGun -> ICON_RAPID
        PickupKind.NetGun -> ICON_SNOW
        PickupKind.Broadside -> ICON_CANNON
        PickupKind.DepthCharge -> ICON_GRENADE
        PickupKind.Ironclad -> ICON_STAR
        PickupKind.Cutlass -> ICON_MACE
        PickupKind.Surge -> ICON_MG
        PickupKind.Maelstrom -> ICON_NUKE
        PickupKind.SeaMine -> ICON_MINE
        PickupKind.DecoyBuoy -> ICON_FAKE
    }

    /**
     * Clamps to 0..lastIndex so every result is a key in bitmaps: rank −1 gives hud/badge-0.png
     * and rank 9 gives hud/badge-5.png.
     */
    fun badge(rank: Int): String = "hud/badge-${rank.coerceIn(0, BADGE_COLORS.lastIndex)}.png"

    /** The health-fill cell for [level], clamped to 0..10. */
    fun healthFill(level: Int): String = "hud/health-fill-${level.coerceIn(0, 10)}.png"

    // ---- Asset painters -------------------------------------------------

    private fun canvas(widthDp: Float, heightDp: Float): HudCanvas =
        HudCanvas((widthDp * SUPERSAMPLE).toInt(), (heightDp * SUPERSAMPLE).toInt())

    /** The scoreboard card: a rounded plate with an outlined edge and
     *  a thin accent under the header label. Design size [BOARD_WIDTH]x
     *  [BOARD_HEIGHT]. */
    private fun board(): HudBitmap {
        // s turns design px into canvas px, and from here on the painter works in canvas px, so w
        // and h are 496 and 536.
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(BOARD_WIDTH, BOARD_HEIGHT)
        val w = BOARD_WIDTH * s
        val h = BOARD_HEIGHT * s
        canvas.fillRoundRectVertical(
            0f, 0f, w, h, 16f * s,
            topColor = 0xE0141C28.toInt(),
            bottomColor = 0xE00A1018.toInt()
        )
        // The outline sits one design px in from each edge, and its corner radius is one px
        // smaller than the plate's 16, so the curve stays parallel to the rim.
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, 15f * s, 1.6f * s, 0x33FFFFFF)
        // Spans y 38 to 39.5 design px, a 1.5 px rule inset 14 px from both sides, below
        // BOARD_HEADER_Y (16) and just above BOARD_ROW_TOP (42).
        canvas.fillRoundRect(14f * s, 38f * s, w - 14f * s, 39.5f * s, 1f * s, 0x22FFFFFF)
        return canvas.toBitmap()
    }

    /** The local-row highlight: a blue horizontal wash with a lit edge. */
    private fun rowHighlight(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val width = BOARD_WIDTH - 2 * BOARD_ROW_INSET
        val highlightHeight = 29f
        val canvas = canvas(width, highlightHeight)
        // Horizontal gradient across the wash; its corner radius of 8 pairs with the outline's 7
        // after that outline's 1 px inset.
        canvas.fillRoundRectHorizontal(0f, 0f, width * s, highlightHeight * s, 8f * s, 0xCC1A6CC8.toInt(), 0x66103A78)
        canvas.strokeRoundRect(1f * s, 1f * s, width * s - 1f * s, highlightHeight * s - 1f * s, 7f * s, 1f * s, 0x554FD7FF)
        return canvas.toBitmap()
    }

    /** A rank badge: a filled disc in [color] with a white ring. */
    private fun badgeTexture(color: Int): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        // 24 equals 2 × BOARD_BADGE_RADIUS, so the canvas is 48 px and its centre is at 24 px.
        val diameter = 24f
        val canvas = canvas(diameter, diameter)
        val center = 12f * s
        // A fill radius of 11.2 stays inside the 12 design px half-width, leaving room for the
        // ring drawn next at 10.8 with a 2 px width.
        canvas.fillCircle(center, center, 11.2f * s, color)
        canvas.strokeCircle(center, center, 10.8f * s, 2f * s, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /** The round timer as a stopwatch medallion — a pill with a dial in a
     *  ring at the left. */
    private fun timerBadge(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(TIMER_WIDTH, TIMER_HEIGHT)
        val w = TIMER_WIDTH * s
        val h = TIMER_HEIGHT * s
        // A corner radius of h/2 (46 canvas px) makes both ends fully round, giving a pill.
        canvas.fillRoundRectVertical(0f, 0f, w, h, h * 0.5f, 0xE018202C.toInt(), 0xE00C121A.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, h * 0.5f - s, 1.6f * s, 0x44FFFFFF)
        // The dial centre is 24 design px from the left and vertically centred; koBadge puts its
        // skull at the same point, so the icons on both pills line up.
        val cx = 24f * s
        val cy = h * 0.5f
        // The dark face goes first and the white ring over it; the two hands come last, so nothing
        // covers them.
        canvas.fillCircle(cx, cy, 11f * s, 0xFF0A121C.toInt())
        canvas.strokeCircle(cx, cy, 11f * s, 2.2f * s, 0xFFFFFFFF.toInt())
        // The hand runs from 7 design px above the centre to 1 px below it, and it is 2.2 px wide.
        canvas.fillRoundRect(cx - 1.1f * s, cy - 7f * s, cx + 1.1f * s, cy + 1f * s, 1f * s, 0xFFFFFFFF.toInt())
        // The second hand runs from just left of the centre to 6 px right of it at the same width,
        // so the two hands meet at the centre.
        canvas.fillRoundRect(cx - 1.1f * s, cy - 1.1f * s, cx + 6f * s, cy + 1.1f * s, 1f * s, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /** The KO counter as a pill with a drawn white skull at the left. */
    private fun koBadge(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(KO_WIDTH, KO_HEIGHT)
        val w = KO_WIDTH * s
        val h = KO_HEIGHT * s
        // Same pill shell, gradient and outline as timerBadge; only the width changes, to
        // KO_WIDTH.
        canvas.fillRoundRectVertical(0f, 0f, w, h, h * 0.5f, 0xE018202C.toInt(), 0xE00C121A.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, h * 0.5f - s, 1.6f * s, 0x44FFFFFF)
        // Radius 11 design px matches the timer's dial ring.
        skull(canvas, 24f * s, h * 0.5f, 11f * s, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /** The leader crown glyph. */
    private fun crown(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(CROWN_SIZE, CROWN_SIZE)
        val gold = 0xFFFFD24A.toInt()
        // The base band spans y 10 to 14.5, and the three triangles stand on y 10.5, so they
        // overlap the band by half a design px and leave no gap.
        canvas.fillRoundRect(2f * s, 10f * s, 14f * s, 14.5f * s, 1.4f * s, gold)
        canvas.fillTriangle(2f * s, 10.5f * s, 5.5f * s, 3f * s, 7.5f * s, 10.5f * s, gold)
        canvas.fillTriangle(6f * s, 10.5f * s, 8f * s, 1.5f * s, 10f * s, 10.5f * s, gold)
        canvas.fillTriangle(8.5f * s, 10.5f * s, 10.5f * s, 3f * s, 14f * s, 10.5f * s, gold)
        // Jewel beads on the crown points.
        canvas.fillCircle(5.5f * s, 3.2f * s, 1.3f * s, 0xFFFFF0A8.toInt())
        // The bead centres sit at the triangle tips (5.5, 3), (8, 1.5) and (10.5, 3), moved
        // slightly down.
        canvas.fillCircle(8f * s, 1.8f * s, 1.5f * s, 0xFFFFF0A8.toInt())
        canvas.fillCircle(10.5f * s, 3.2f * s, 1.3f * s, 0xFFFFF0A8.toInt())
        return canvas.toBitmap()
    }

    /**
     * Every offset is a fraction of radius, so one call scales the whole skull; on the KO pill
     * radius is 22 canvas px, so the cranium has a radius of about 18 and sits about 2.6 px above
     * cy.
     */
    private fun skull(canvas: HudCanvas, cx: Float, cy: Float, radius: Float, color: Int) {
        canvas.fillCircle(cx, cy - radius * 0.12f, radius * 0.82f, color) // cranium
        canvas.fillRoundRect(cx - radius * 0.55f, cy + radius * 0.15f, cx + radius * 0.55f, cy + radius * 0.78f, radius * 0.18f, color) // jaw
        // The eyes and nose are painted in the dark face colour after the cranium and jaw, so they
        // show as holes; painting them first would let the white shapes cover them.
        canvas.fillCircle(cx - radius * 0.28f, cy - radius * 0.08f, radius * 0.22f, 0xFF0A121C.toInt()) // eye
        canvas.fillCircle(cx + radius * 0.28f, cy - radius * 0.08f, radius * 0.22f, 0xFF0A121C.toInt()) // eye
        canvas.fillTriangle(cx - radius * 0.12f, cy + radius * 0.18f, cx + radius * 0.12f, cy + radius * 0.18f, cx, cy + radius * 0.42f, 0xFF0A121C.toInt()) // nose
    }

    /** The heart tile — a red rounded plate with a white heart inside it. */
    private fun heartTile(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(HEART_TILE, HEART_TILE)
        val w = HEART_TILE * s
        canvas.fillRoundRectVertical(0f, 0f, w, w, 14f * s, 0xFFFF6A9A.toInt(), 0xFFE44570.toInt())
        canvas.strokeRoundRect(1.2f * s, 1.2f * s, w - 1.2f * s, w - 1.2f * s, 13f * s, 2f * s, 0x66FFFFFF)
        // With radius 26 canvas px the heart reaches about 22 px above centerY and 24.7 px below
        // it, so a centre at 0.48 of the 116 px height leaves margins of about 33.6 and 35.6 px.
        heart(canvas, w * 0.5f, w * 0.48f, 13f * s, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /**
     * Corner radius 8 is well below h/2 (14 design px), so this plate is a rounded rectangle
     * rather than a pill; the outline's radius is one smaller to follow its 1 px inset.
     */
    private fun hpPill(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(HP_PILL_WIDTH, HP_PILL_HEIGHT)
        val w = HP_PILL_WIDTH * s
        val h = HP_PILL_HEIGHT * s
        canvas.fillRoundRectVertical(0f, 0f, w, h, 8f * s, 0xE018202C.toInt(), 0xE00C121A.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, 7f * s, 1.4f * s, 0x33FFFFFF)
        return canvas.toBitmap()
    }

    /** An HP pip: `on` is the lit green pill, `!on` the dark empty slot. */
    private fun pip(on: Boolean): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(PIP_WIDTH, PIP_HEIGHT)
        val w = PIP_WIDTH * s
        val h = PIP_HEIGHT * s
        // Both states use the PIP_WIDTH x PIP_HEIGHT canvas, so either can be drawn in the same
        // slot; a radius of h/2 rounds the ends fully.
        if (on) {
            canvas.fillRoundRectVertical(0f, 0f, w, h, h * 0.5f, 0xFF7CFF8A.toInt(), 0xFF2EE05A.toInt())
        } else {
            canvas.fillRoundRect(0f, 0f, w, h, h * 0.5f, 0xE0121A22.toInt())
            canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, h * 0.5f - s, 1.2f * s, 0x33FFFFFF)
        }
        return canvas.toBitmap()
    }

    /**
     * Same shell as the timer pill but with a fixed 12 design px corner radius, so at 108x62 it is
     * a rounded card rather than a pill.
     */
    private fun ammoChip(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(AMMO_CHIP_WIDTH, AMMO_CHIP_HEIGHT)
        val w = AMMO_CHIP_WIDTH * s
        val h = AMMO_CHIP_HEIGHT * s
        canvas.fillRoundRectVertical(0f, 0f, w, h, 12f * s, 0xE018202C.toInt(), 0xE00C121A.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, 11f * s, 1.6f * s, 0x44FFFFFF)
        return canvas.toBitmap()
    }

    /**
     * A pill built the same way as the timer shell, with a 2 design px outline where the timer
     * uses 1.6.
     */
    private fun actionLabelChip(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(ACTION_LABEL_WIDTH, ACTION_LABEL_HEIGHT)
        val w = ACTION_LABEL_WIDTH * s
        val h = ACTION_LABEL_HEIGHT * s
        canvas.fillRoundRectVertical(0f, 0f, w, h, h * 0.5f, 0xF01D4E8E.toInt(), 0xF0113159.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, h * 0.5f - s, 2f * s, 0x66FFFFFF)
        return canvas.toBitmap()
    }

    /** The heart action's well — a dark recessed basin. */
    private fun heartWell(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(ACTION_SIZE, ACTION_SIZE)
        val c = ACTION_SIZE * 0.5f * s
        // (54 − 8) × 2 = 92 canvas px; healthFillTexture uses the same formula, so its fill lands
        // exactly inside this basin.
        val radius = (ACTION_SIZE * 0.5f - 8f) * s
        canvas.fillCircle(c, c, radius, 0xE00A2A58.toInt())
        return canvas.toBitmap()
    }

    /**
     * Paints an action disc of radius (54 − 3) × 2 = 102 canvas px, 10 px larger than the heart
     * well. solid selects a filled two-tone face, and otherwise a translucent face with two
     * coloured rings. Both get a white outer ring. includeHeart adds a heart of radius 40 canvas
     * px, raised 8 px above the centre.
     */
    private fun actionDisc(includeHeart: Boolean, solid: Boolean): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(ACTION_SIZE, ACTION_SIZE)
        val c = ACTION_SIZE * 0.5f * s
        val radius = (ACTION_SIZE * 0.5f - 3f) * s
        if (solid) {
            canvas.fillCircle(c, c, radius, 0xF01E63B8.toInt())
            // The second disc is raised 4 design px and shrunk to 92%, so the first colour shows
            // only as a crescent along the bottom, about 16 canvas px at its widest.
            canvas.fillCircle(c, c - 4f * s, radius * 0.92f, 0xF23A8AE0.toInt())
        } else {
            canvas.fillCircle(c, c, radius, 0x551E63B8)
            canvas.strokeCircle(c, c, radius, 5.5f * s, 0xF01E63B8.toInt())
            canvas.strokeCircle(c, c, radius - 2.2f * s, 3.4f * s, 0xF23A8AE0.toInt())
        }
        // Drawn after either face, so the white ring always sits on top.
        canvas.strokeCircle(c, c, radius, 3.2f * s, 0xFFFFFFFF.toInt())
        if (includeHeart) heart(canvas, c, c - 4f * s, 20f * s, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /** One step of the health fill, masked to the button circle: [level]
     *  (0..10) sets the surface line, and everything below it is painted
     *  with a top-to-bottom gradient. Level 0 is an empty cell.
     */
    private fun healthFillTexture(level: Int): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(ACTION_SIZE, ACTION_SIZE)
        // Returns an ACTION_SIZE canvas with nothing painted, so level 0, and any negative level,
        // still yields a cell the same size as the others.
        if (level <= 0) return canvas.toBitmap()
        val cx = ACTION_SIZE * 0.5f * s
        val cy = ACTION_SIZE * 0.5f * s
        val radius = (ACTION_SIZE * 0.5f - 8f) * s
        // At level 5: radius 92 and cy 108 canvas px, fraction 0.5, so fillTop = 108 − 92 + 184 ×
        // 0.5 = 108 and only the lower half is painted.
        val fraction = level / 10f
        // The surface line: bottom of the circle at level 0, top at level 10.
        val fillTop = cy - radius + (2f * radius) * (1f - fraction)
        // Low levels (3 and below) use the warmer shade.
        val topColor = if (level <= 3) 0xDDFF6A4C.toInt() else 0xDDFF5C7A.toInt()
        // Level 3 takes the warmer pair and level 4 the other; the same cutoff appears in both
        // lines, so they must change together.
        val bottomColor = if (level <= 3) 0xDDFF3048.toInt() else 0xDDFF2F6E.toInt()
        val r2 = radius * radius
        // The loops cover only the circle's bounding box, clamped to the canvas; here y0 = 16 and
        // y1 = 200, so rows outside the basin are never visited.
        val y0 = maxOf(0, (cy - radius).toInt())
        val y1 = minOf(canvas.height - 1, (cy + radius).toInt())
        val x0 = maxOf(0, (cx - radius).toInt())
        val x1 = minOf(canvas.width - 1, (cx + radius).toInt())
        for (y in y0..y1) {
            // Testing pixel centres (+0.5) keeps the fill symmetric about cx and cy; each pixel is
            // either fully painted or left as it was, with no partial coverage at the rim.
            val py = y + 0.5f
            // Skipping whole rows whose centre lies above fillTop gives a flat surface; at level 5
            // row 107 (centre 107.5) is skipped and row 108 is painted.
            if (py < fillTop) continue
            for (x in x0..x1) {
                val px = x + 0.5f
                val dx = px - cx
                val dy = py - cy
                if (dx * dx + dy * dy > r2) continue
                // t is measured over the whole diameter, not over the filled part, so a given
                // height gets the same colour at every level; at level 5 row 108 gets t = (108.5 −
                // 16) / 184 ≈ 0.50 and starts mid-gradient.
                val t = ((py - (cy - radius)) / (2f * radius)).coerceIn(0f, 1f)
                // Writes straight into the row-major pixel array, replacing the old value instead
                // of blending with it.
                canvas.pixels[y * canvas.width + x] = mixArgb(topColor, bottomColor, t)
            }
        }
        return canvas.toBitmap()
    }

    /** Per-channel linear blend between two packed ARGB colors. */
    private fun mixArgb(from: Int, to: Int, t: Float): Int {
        // Shifting with ushr before masking reads each byte without sign effects, so colours whose
        // top bit is set, which are negative Ints, still give the right alpha byte.
        fun channel(shift: Int): Int {
            val a = (from ushr shift) and 0xFF
            val b = (to ushr shift) and 0xFF
            // t = 0 gives from and t = 1 gives to; toInt truncates, so 0xFF to 0x30 at t = 0.5
            // gives 255 − 207 × 0.5 = 151.5, which becomes 151; coerceIn stops out-of-range t from
            // spilling into the next channel.
            return (a + (b - a) * t).toInt().coerceIn(0, 255)
        }
        // Channels are packed back at the same shifts they were read from, with alpha at 24.
        return (channel(24) shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    // ---- Weapon icons ---------------------------------------------------

    private fun weaponIconRocket(): HudBitmap {
        // Each icon is a 64x64 design canvas (128 px) built from overlapping shapes; later calls
        // paint over earlier ones, so the call order sets the layering.
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillRoundRect(18f * s, 22f * s, 46f * s, 42f * s, 6f * s, 0xFF3DCF6A.toInt())
        // Runs from the body's right edge at x 46 to a point at x 58, centred on the body's 22..42
        // span.
        canvas.fillTriangle(46f * s, 22f * s, 46f * s, 42f * s, 58f * s, 32f * s, 0xFFFF5A4A.toInt())
        // The two side triangles mirror each other about y 32.
        canvas.fillTriangle(18f * s, 24f * s, 10f * s, 16f * s, 22f * s, 28f * s, 0xFFFF5A4A.toInt())
        canvas.fillTriangle(18f * s, 40f * s, 10f * s, 48f * s, 22f * s, 36f * s, 0xFFFF5A4A.toInt())
        canvas.fillCircle(32f * s, 32f * s, 7f * s, 0xFF1A1A1A.toInt())
        canvas.fillCircle(32f * s, 32f * s, 3.5f * s, 0xFFFFD84A.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconRapid(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillRoundRect(11f * s, 20f * s, 45f * s, 39f * s, 5f * s, 0xFF6B65E8.toInt())
        // Starts at x 43, inside the body's right edge at 45, so the two shapes join without a
        // seam.
        canvas.fillRoundRect(43f * s, 24f * s, 59f * s, 31f * s, 2f * s, 0xFFC9F5FF.toInt())
        canvas.fillRoundRect(23f * s, 37f * s, 34f * s, 53f * s, 3f * s, 0xFF23365E.toInt())
        canvas.fillCircle(19f * s, 29f * s, 5f * s, 0xFF1A2340.toInt())
        canvas.fillCircle(50f * s, 43f * s, 3f * s, 0xFFFFD84A.toInt())
        canvas.fillCircle(57f * s, 48f * s, 3f * s, 0xFFFFD84A.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconShield(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillCircle(32f * s, 30f * s, 18f * s, 0xFF4FD7FF.toInt())
        canvas.fillCircle(32f * s, 30f * s, 12f * s, 0xFF1A6FA8.toInt())
        // Drawn last in the outer ring's colour, so it covers the ring's lower arc and the inner
        // disc below y 34.
        canvas.fillTriangle(18f * s, 34f * s, 46f * s, 34f * s, 32f * s, 52f * s, 0xFF4FD7FF.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconMine(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillCircle(32f * s, 34f * s, 16f * s, 0xFF2A3140.toInt())
        canvas.fillCircle(32f * s, 34f * s, 8f * s, 0xFFFF4D63.toInt())
        // The rect runs to y 22, 4 px into the body, whose top edge is at y 18.
        canvas.fillRoundRect(30f * s, 12f * s, 34f * s, 22f * s, 1.5f * s, 0xFFB8C7D2.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconBoost(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillCircle(32f * s, 32f * s, 21f * s, 0xFF28CFA0.toInt())
        canvas.fillTriangle(36f * s, 8f * s, 17f * s, 36f * s, 31f * s, 35f * s, 0xFFFFED63.toInt())
        // The two triangles overlap between roughly y 28 and 36, forming one jagged shape over the
        // disc.
        canvas.fillTriangle(28f * s, 29f * s, 47f * s, 28f * s, 24f * s, 57f * s, 0xFFFFED63.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconBash(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val size = 64f; val canvas = canvas(size, size)
        canvas.fillRoundRect(20f * s, 18f * s, 44f * s, 46f * s, 8f * s, 0xFFFFCF3E.toInt())
        canvas.fillCircle(32f * s, 28f * s, 6f * s, 0xFF1A1A1A.toInt())
        canvas.fillRoundRect(28f * s, 34f * s, 36f * s, 48f * s, 3f * s, 0xFF1A1A1A.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconNuke(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        // The smaller circle painted next at the same centre turns this disc into a 6 px ring.
        canvas.fillCircle(32f * s, 36f * s, 18f * s, 0xFF3DCF6A.toInt())
        canvas.fillCircle(32f * s, 36f * s, 12f * s, 0xFF1B6B32.toInt())
        canvas.fillTriangle(18f * s, 22f * s, 46f * s, 22f * s, 32f * s, 7f * s, 0xFFFFE156.toInt())
        canvas.fillTriangle(32f * s, 24f * s, 18f * s, 46f * s, 46f * s, 46f * s, 0xFFFFE156.toInt())
        // This triangle and the next share the vertical edge x 32 from y 18 to 48 and mirror each
        // other; they come after the first two triangles, so they cover them where they overlap.
        canvas.fillTriangle(18f * s, 30f * s, 32f * s, 18f * s, 32f * s, 48f * s, 0xFFFFC94A.toInt())
        canvas.fillTriangle(46f * s, 30f * s, 32f * s, 18f * s, 32f * s, 48f * s, 0xFFFFC94A.toInt())
        // The centre dots go last so they sit above every triangle.
        canvas.fillCircle(32f * s, 36f * s, 5.5f * s, 0xFF102010.toInt())
        canvas.fillCircle(32f * s, 36f * s, 2.6f * s, 0xFFFFE156.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconSnow(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        canvas.fillRoundRect(7f * s, 24f * s, 34f * s, 42f * s, 6f * s, 0xFF2EB4EE.toInt())
        canvas.fillRoundRect(30f * s, 27f * s, 40f * s, 39f * s, 3f * s, 0xFFC9F5FF.toInt())
        canvas.fillCircle(46f * s, 18f * s, 8f * s, 0xFFF4FDFF.toInt())
        canvas.fillCircle(56f * s, 33f * s, 8f * s, 0xFFF4FDFF.toInt())
        canvas.fillCircle(46f * s, 48f * s, 8f * s, 0xFFF4FDFF.toInt())
        // Each small circle repeats a large circle's centre and is drawn after it, so the centres
        // must change in pairs.
        canvas.fillCircle(46f * s, 18f * s, 3.2f * s, 0xFF7ED6FF.toInt())
        canvas.fillCircle(56f * s, 33f * s, 3.2f * s, 0xFF7ED6FF.toInt())
        canvas.fillCircle(46f * s, 48f * s, 3.2f * s, 0xFF7ED6FF.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconCannon(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        canvas.fillRoundRect(12f * s, 38f * s, 44f * s, 54f * s, 5f * s, 0xFF8B5A2B.toInt())
        canvas.fillCircle(18f * s, 52f * s, 7f * s, 0xFF2A1C12.toInt())
        canvas.fillCircle(38f * s, 52f * s, 7f * s, 0xFF2A1C12.toInt())
        // The long body is drawn after the base and wheels and overlaps the base between y 38 and
        // 40; the end circle at (50, 20) then covers the body's top-right corner.
        canvas.fillRoundRect(8f * s, 22f * s, 48f * s, 40f * s, 6f * s, 0xFF2A2A32.toInt())
        canvas.fillRoundRect(44f * s, 25f * s, 54f * s, 37f * s, 3f * s, 0xFF4A4A55.toInt())
        canvas.fillCircle(50f * s, 20f * s, 9f * s, 0xFF1A1A1A.toInt())
        canvas.fillCircle(50f * s, 20f * s, 5.5f * s, 0xFF5A5A66.toInt())
        return canvas.toBitmap()
    }

    private fun weaponIconGrenade(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        canvas.fillCircle(32f * s, 38f * s, 16f * s, 0xFF3DCF6A.toInt())
        canvas.fillCircle(32f * s, 38f * s, 10f * s, 0xFF2A9A4A.toInt())
        // The cap and the neck below it reach y 28, overlapping the body's top at y 22, so the
        // parts join.
        canvas.fillRoundRect(26f * s, 12f * s, 38f * s, 24f * s, 3.5f * s, 0xFF4A4A4A.toInt())
        canvas.fillRoundRect(30f * s, 22f * s, 34f * s, 28f * s, 1.5f * s, 0xFF2A2A2A.toInt())
        canvas.fillCircle(42f * s, 14f * s, 4.5f * s, 0xFFFFD84A.toInt())
        canvas.fillTriangle(20f * s, 18f * s, 28f * s, 8f * s, 30f * s, 20f * s, 0xFFFF8A28.toInt())
        return canvas.toBitmap()
    }

    /** The [PickupKind.Ironclad] star: four gold points with deeper points between them. */
    private fun weaponIconStar(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        val gold = 0xFFFFE156.toInt(); val deep = 0xFFFFC94A.toInt()
        // The centre circle fills the gap where the four gold triangles meet; each triangle runs
        // from a 16 px base through the centre to a tip 4 px from the canvas edge.
        canvas.fillCircle(32f * s, 32f * s, 12f * s, gold)
        canvas.fillTriangle(32f * s, 4f * s, 24f * s, 32f * s, 40f * s, 32f * s, gold)
        canvas.fillTriangle(60f * s, 32f * s, 32f * s, 24f * s, 32f * s, 40f * s, gold)
        canvas.fillTriangle(32f * s, 60f * s, 24f * s, 32f * s, 40f * s, 32f * s, gold)
        canvas.fillTriangle(4f * s, 32f * s, 32f * s, 24f * s, 32f * s, 40f * s, gold)
        // The four deep triangles are painted after the gold points, so the deep colour wins where
        // they overlap; each one points to a corner at 12 or 52.
        canvas.fillTriangle(52f * s, 12f * s, 32f * s, 26f * s, 42f * s, 36f * s, deep)
        canvas.fillTriangle(52f * s, 52f * s, 42f * s, 28f * s, 32f * s, 38f * s, deep)
        canvas.fillTriangle(12f * s, 52f * s, 22f * s, 28f * s, 32f * s, 38f * s, deep)
        canvas.fillTriangle(12f * s, 12f * s, 32f * s, 26f * s, 22f * s, 36f * s, deep)
        // Drawn last, so this highlight stays on top of every triangle.
        canvas.fillCircle(32f * s, 32f * s, 6.5f * s, 0xFFFFF6A8.toInt())
        return canvas.toBitmap()
    }

    /** The [PickupKind.Cutlass] mace: a spiked head on a wooden handle. */
    private fun weaponIconMace(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        val spike = 0xFFD8DEE6.toInt()
        // The handle goes first, so the head circle (y 12..36) covers its top end and the handle
        // shows from y 36 to 60.
        canvas.fillRoundRect(28f * s, 32f * s, 36f * s, 60f * s, 3.5f * s, 0xFF8B5A2B.toInt())
        canvas.fillCircle(32f * s, 24f * s, 12f * s, 0xFF3A3A44.toInt())
        // Eight spikes follow, four straight then four diagonal, each with its base inside the
        // head circle so no gap shows.
        canvas.fillTriangle(32f * s, 4f * s, 25f * s, 18f * s, 39f * s, 18f * s, spike)
        canvas.fillTriangle(52f * s, 24f * s, 38f * s, 17f * s, 38f * s, 31f * s, spike)
        canvas.fillTriangle(32f * s, 44f * s, 25f * s, 30f * s, 39f * s, 30f * s, spike)
        canvas.fillTriangle(12f * s, 24f * s, 26f * s, 17f * s, 26f * s, 31f * s, spike)
        canvas.fillTriangle(48f * s, 10f * s, 36f * s, 16f * s, 42f * s, 26f * s, spike)
        canvas.fillTriangle(48f * s, 38f * s, 42f * s, 22f * s, 36f * s, 32f * s, spike)
        canvas.fillTriangle(16f * s, 38f * s, 22f * s, 22f * s, 28f * s, 32f * s, spike)
        canvas.fillTriangle(16f * s, 10f * s, 28f * s, 16f * s, 22f * s, 26f * s, spike)
        canvas.fillCircle(32f * s, 24f * s, 5f * s, 0xFF1A1A22.toInt())
        return canvas.toBitmap()
    }

    /** The [PickupKind.Surge] machine-gun icon. */
    private fun weaponIconMg(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        // The three barrels at y 18..25, 28..35 and 38..45 start at x 34, inside the body's right
        // edge at 38; the final triangle reaches x 64, the canvas edge.
        canvas.fillRoundRect(8f * s, 20f * s, 38f * s, 46f * s, 5f * s, 0xFF4A5560.toInt())
        canvas.fillRoundRect(34f * s, 18f * s, 60f * s, 25f * s, 2f * s, 0xFF8A94A0.toInt())
        canvas.fillRoundRect(34f * s, 28f * s, 62f * s, 35f * s, 2f * s, 0xFFC9D0D8.toInt())
        canvas.fillRoundRect(34f * s, 38f * s, 58f * s, 45f * s, 2f * s, 0xFF8A94A0.toInt())
        canvas.fillRoundRect(10f * s, 42f * s, 28f * s, 56f * s, 3f * s, 0xFFFF8A28.toInt())
        canvas.fillCircle(16f * s, 30f * s, 4f * s, 0xFFFFE156.toInt())
        canvas.fillTriangle(58f * s, 20f * s, 58f * s, 44f * s, 64f * s, 32f * s, 0xFFFFE156.toInt())
        return canvas.toBitmap()
    }

    /** The [PickupKind.DecoyBuoy] crate with a question mark. */
    private fun weaponIconFake(): HudBitmap {
        val s = SUPERSAMPLE.toFloat(); val canvas = canvas(64f, 64f)
        val crate = 0xFFFFC94A.toInt(); val band = 0xFFE09020.toInt(); val mark = 0xFF1A3A6A.toInt()
        canvas.fillRoundRect(12f * s, 12f * s, 52f * s, 52f * s, 7f * s, crate)
        canvas.fillRoundRect(12f * s, 29f * s, 52f * s, 35f * s, 1.5f * s, band)
        canvas.fillRoundRect(29f * s, 12f * s, 35f * s, 52f * s, 1.5f * s, band)
        // The mark is built by subtraction: a dark circle, then a circle 3 px lower in the crate
        // value that hollows it into a hook, then the stem and the dot; the hollow reuses crate,
        // so it always matches the crate face.
        canvas.fillCircle(32f * s, 24f * s, 8f * s, mark)
        canvas.fillCircle(32f * s, 27f * s, 4.6f * s, crate)
        canvas.fillRoundRect(29.5f * s, 30f * s, 34.5f * s, 40f * s, 2f * s, mark)
        canvas.fillCircle(32f * s, 45f * s, 3.4f * s, mark)
        return canvas.toBitmap()
    }

    /** A two-lobe heart in [color], centred on ([centerX], [centerY]). */
    private fun heart(canvas: HudCanvas, centerX: Float, centerY: Float, radius: Float, color: Int) {
        // Heart = two circles + a downward triangle.
        val lobe = radius * 0.56f
        // With radius 26 (heartTile) lobe is 14.56, so the lobe centres sit about 13.4 px either
        // side of centerX and 7.6 px above centerY.
        canvas.fillCircle(centerX - lobe * 0.92f, centerY - lobe * 0.52f, lobe, color)
        canvas.fillCircle(centerX + lobe * 0.92f, centerY - lobe * 0.52f, lobe, color)
        // The top edge lies 0.3 lobe above centerY, below the lobe centres, so it overlaps both
        // lobes and the three shapes merge; the tip is 0.95 radius below centerY, which is 24.7 px
        // for radius 26.
        canvas.fillTriangle(
            centerX - radius * 0.98f, centerY - lobe * 0.3f,
            centerX + radius * 0.98f, centerY - lobe * 0.3f,
            centerX, centerY + radius * 0.95f,
            color
        )
    }

    /** The shared meter track; [BAR_FILL] and [BAR_FILL_LOW] are the fills
     *  drawn on top of it. Design size [PILL_BAR_WIDTH]x[PILL_BAR_HEIGHT]. */
    private fun barTrack(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(PILL_BAR_WIDTH, PILL_BAR_HEIGHT)
        val w = PILL_BAR_WIDTH * s
        val h = PILL_BAR_HEIGHT * s
        // A radius of h/2 (18 px) makes the 240x36 track a full pill.
        canvas.fillRoundRect(0f, 0f, w, h, h * 0.5f, 0xFF0A1F3E.toInt())
        return canvas.toBitmap()
    }

    /**
     * Paints a horizontal start-to-end gradient pill, inset 2.5 design px on every side of a
     * track-sized canvas, so placed over the track it leaves a 5 canvas px rim of track visible;
     * its radius is the track's 18 minus 5, which is 13, so the two curves are concentric.
     */
    private fun barFill(start: Int, end: Int): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val inset = 2.5f
        val canvas = canvas(PILL_BAR_WIDTH, PILL_BAR_HEIGHT)
        val w = PILL_BAR_WIDTH * s
        val h = PILL_BAR_HEIGHT * s
        canvas.fillRoundRectHorizontal(
            inset * s, inset * s, w - inset * s, h - inset * s, h * 0.5f - inset * s,
            start, end
        )
        return canvas.toBitmap()
    }

    /** The pause control: a blue rounded plate with twin bars. */
    private fun pause(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(PAUSE_WIDTH, PAUSE_HEIGHT)
        val w = PAUSE_WIDTH * s
        val h = PAUSE_HEIGHT * s
        // An 11 design px corner on the 88 px plate, with the white outline drawn next at a 1 px
        // inset and radius 10.
        canvas.fillRoundRectVertical(0f, 0f, w, h, 11f * s, 0xFF2B8FE8.toInt(), 0xFF1560C8.toInt())
        canvas.strokeRoundRect(1f * s, 1f * s, w - 1f * s, h - 1f * s, 10f * s, 2f * s, 0xFFFFFFFF.toInt())
        // Bars are 11 canvas px wide with a 10 px gap, centred on x 88: the left spans 72..83 and
        // the right 93..104, both from y 52.8 to 123.2 (30% to 70% of the height).
        val barWidth = 5.5f * s
        val gap = 5f * s
        val barTop = h * 0.30f
        val barBottom = h * 0.70f
        val centerX = w * 0.5f
        canvas.fillRoundRect(centerX - gap * 0.5f - barWidth, barTop, centerX - gap * 0.5f, barBottom, barWidth * 0.38f, 0xFFFFFFFF.toInt())
        canvas.fillRoundRect(centerX + gap * 0.5f, barTop, centerX + gap * 0.5f + barWidth, barBottom, barWidth * 0.38f, 0xFFFFFFFF.toInt())
        return canvas.toBitmap()
    }

    /** A turn button: a light rounded plate carrying a direction chevron;
     *  [pointLeft] selects the direction. Design size 168x168. */
    private fun turnButton(pointLeft: Boolean): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(168f, 168f)
        val w = 168f * s
        val radius = 34f * s
        // Light gradient face with an outline.
        canvas.fillRoundRectVertical(0f, 0f, w, w, radius, 0xF2FFFFFF.toInt(), 0xE6CBE2F4.toInt())
        // The outline is inset 2 design px with its radius reduced by the same amount, so it
        // follows the plate's corners.
        canvas.strokeRoundRect(2f * s, 2f * s, w - 2f * s, w - 2f * s, radius - 2f * s, 3f * s, 0x551A4E86)
        // Direction chevron, centred, pointing left or right.
        val center = w * 0.5f
        // reach is 20% of 336 = 67.2 px; for a left button the tip is at 100.8 and the back edge
        // at 168 + 0.72 × 67.2 ≈ 216.4, so the chevron is 1.72 × reach wide and 2 × reach tall.
        val reach = w * 0.20f
        val tipX = if (pointLeft) center - reach else center + reach
        val backX = if (pointLeft) center + reach * 0.72f else center - reach * 0.72f
        // The tip is listed first, then the back edge's top and bottom; pointLeft only swaps which
        // side of centre the tip and back edge fall on, so the two buttons mirror each other.
        canvas.fillTriangle(tipX, center, backX, center - reach, backX, center + reach, 0xFF1560C8.toInt())
        return canvas.toBitmap()
    }

    /** The accelerator pedal: a 156x96 light rounded plate with two rows
     *  of dots for a non-slip texture. */
    private fun pedal(): HudBitmap {
        val s = SUPERSAMPLE.toFloat()
        val canvas = canvas(156f, 96f)
        val w = 156f * s
        val h = 96f * s
        // Same light face and 2 px inset outline as the turn buttons, with a 26 design px corner
        // to suit the 156x96 plate.
        canvas.fillRoundRectVertical(0f, 0f, w, h, 26f * s, 0xF2FFFFFF.toInt(), 0xE6CBE2F4.toInt())
        canvas.strokeRoundRect(2f * s, 2f * s, w - 2f * s, h - 2f * s, 24f * s, 3f * s, 0x551A4E86)
        // Six dots of radius 13 px at x 93.6, 156 and 218.4 and y 69.12 and 122.88 on the 312x192
        // canvas; positions are fractions of w and h, so the grid follows any size change.
        val dot = 6.5f * s
        for (row in listOf(0.36f, 0.64f)) {
            for (column in listOf(0.30f, 0.50f, 0.70f)) {
                canvas.fillCircle(w * column, h * row, dot, 0xFF1560C8.toInt())
            }
        }
        return canvas.toBitmap()
    }
}
