package io.rennetec.render

import io.rennetec.game.GameSnapshot

/**
 * Split-screen layout: viewport rectangles and per-seat colors.
 */
object SplitScreen {
    const val GAP_DP = 3f
    const val MAX_PLAYERS = 4

    /**
     * ARGB color of each seat.
     */
    private val SEAT_ARGB =
        intArrayOf(0xFFFFD23F.toInt(), 0xFFFF5A6A.toInt(), 0xFF4DA3FF.toInt(), 0xFF4BE08A.toInt())

    /**
     * The viewports for [players] on a surface of [width]×[height] px,
     * separated by [gap] px (clamped to an eighth of the shorter side). One
     * player gets the whole surface, two get left/right halves, any larger
     * count gets four quadrants.
     */
    fun viewports(players: Int, width: Int, height: Int, gap: Int): List<ViewportRect> {
        // Sizes are clamped to at least one pixel, so an empty surface still gives rectangles of
        // non-negative size.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        if (players <= 1) return listOf(ViewportRect(0, 0, w, h))
        // The gap is capped at an eighth of the shorter side. For 800×600 with a gap of 100 it
        // becomes 75.
        val g = gap.coerceIn(0, minOf(w, h) / 8)
        return when (players) {
            2 -> {
                // An odd remainder goes to the right view. With w=801 and g=3, left is 399 and
                // right is 399, so the pixels cover 399+3+399=801.
                val left = (w - g) / 2
                listOf(ViewportRect(0, 0, left, h), ViewportRect(left + g, 0, w - left - g, h))
            }

            else -> {
                // Three or more players always get four quadrants; with three, the fourth is the
                // one hasOverview refers to.
                val left = (w - g) / 2
                val top = (h - g) / 2
                listOf(
                    ViewportRect(0, 0, left, top),
                    ViewportRect(left + g, 0, w - left - g, top),
                    ViewportRect(0, top + g, left, h - top - g),
                    ViewportRect(left + g, top + g, w - left - g, h - top - g),
                )
            }
        }
    }

    /** Three players leave the fourth quadrant free for an overview. */
    fun hasOverview(players: Int): Boolean = players == 3

    /**
     * The ARGB color for [seat], wrapping around the palette.
     */
    fun seatArgb(seat: Int): Int = SEAT_ARGB[Math.floorMod(seat, SEAT_ARGB.size)]
}

/**
 * A copy of this snapshot as seen by the kart with id [kartId]: that kart is
 * marked as the player, every other kart is not, and the viewer's score and
 * id are taken over. Unchanged when no kart has [kartId].
 */
fun GameSnapshot.viewedBy(kartId: Int): GameSnapshot {
    val viewer = karts.firstOrNull { it.id == kartId } ?: return this
    // Karts whose flag already matches are reused as they are, and only mismatched ones are
    // copied.
    val mapped = karts.map { kart -> if (kart.isPlayer == (kart.id == kartId)) kart else kart.copy(isPlayer = kart.id == kartId) }
    // The score comes from the viewer, so each split view shows its own kart's score.
    return copy(karts = mapped, playerScore = viewer.score, localKartId = kartId)
}
