/*
 * Lays out the stick and fire controls in a design frame of the given width. place sanitises the
 * layout, scales each base size, and positions each square by multiplying its x and y by the free
 * travel left after the margins. hitTest resolves a touch to Drive, Fire or nothing.
 * controlsOverlap and coversPause detect layouts where the two controls collide or where a control
 * reaches the pause square.
 */
package io.rennetec.ui.hud

import io.rennetec.settings.TouchControlLayout

object TouchControlGeometry {
    const val STICK_SIZE = 264f
    const val FIRE_SIZE = 162f
    const val STICK_RANGE_SCALE = 0.25f
    const val HIT_RADIUS_SCALE = 0.62f
    const val EDGE_X = 24f
    const val EDGE_Y = 22f

    private const val PAUSE_RIGHT = 20f

    fun place(layout: TouchControlLayout, designWidth: Float): TouchControlPlacement {
        val clean = layout.sanitized()
        return TouchControlPlacement(
            square(clean.stickX, clean.stickY, STICK_SIZE * clean.stickScale, designWidth),
            square(clean.fireX, clean.fireY, FIRE_SIZE * clean.fireScale, designWidth),
        )
    }

    /**
     * Travel is the width left after the left edge, a 24 right margin and the control itself.
     * Width 1280 with size 264 gives 968, and it clamps to 0 when the control is too wide.
     */
    fun travelX(size: Float, designWidth: Float): Float =
        (designWidth - EDGE_X - 24f - size).coerceAtLeast(0f)

    /**
     * Vertical travel uses a fixed height of 766, whatever the width.
     */
    fun travelY(size: Float): Float =
        (766f - size).coerceAtLeast(0f)

    fun pauseBounds(designWidth: Float): FloatArray {
        val visible = FloatArray(4)
        // The pause square is 88 by 88, placed 20 from the right and 20 from the top; width 1280
        // puts its left edge at 1172.
        visible[0] = designWidth - 88f - PAUSE_RIGHT
        visible[1] = 20f
        visible[2] = 88f
        visible[3] = 88f
        return visible
    }

    fun hitTest(
        placement: TouchControlPlacement,
        designWidth: Float,
        x: Float,
        y: Float,
    ): TouchControlTarget? {
        val pause = pauseBounds(designWidth)
        // The pause area is checked first, so a touch there returns null even when a control
        // circle reaches over it.
        if (x in pause[0]..(pause[0] + pause[2]) && y in pause[1]..(pause[1] + pause[3])) return null
        // Stick is tested before fire, so a touch where both overlap counts as Drive.
        if (inside(x, y, placement.stick, placement.stickHitRadius)) return TouchControlTarget.Drive
        if (inside(x, y, placement.fire, placement.fireHitRadius)) return TouchControlTarget.Fire
        return null
    }

    fun controlsOverlap(placement: TouchControlPlacement): Boolean {
        val dx = placement.stick.centerX - placement.fire.centerX
        val dy = placement.stick.centerY - placement.fire.centerY
        val reach = placement.stickHitRadius + placement.fireHitRadius
        // Squared distances are compared to avoid a square root; circles that exactly touch do not
        // count as overlapping.
        return dx * dx + dy * dy < reach * reach
    }

    fun coversPause(placement: TouchControlPlacement, designWidth: Float): Boolean {
        val pause = pauseBounds(designWidth)
        return listOf(placement.stick, placement.fire).any { circle ->
            val nearestX = circle.centerX.coerceIn(pause[0], pause[0] + pause[2])
            val nearestY = circle.centerY.coerceIn(pause[1], pause[1] + pause[3])
            val dx = circle.centerX - nearestX
            val dy = circle.centerY - nearestY
            val radius = circle.size * 0.5f
            dx * dx + dy * dy < radius * radius
        }
    }

    /**
     * With x = 0.5 and travel 968, left = 24 + 484 = 508.
     */
    private fun square(x: Float, y: Float, size: Float, designWidth: Float) =
        TouchControlSquare(
            left = EDGE_X + travelX(size, designWidth) * x,
            top = EDGE_Y + travelY(size) * y,
            size = size,
        )

    private fun inside(x: Float, y: Float, square: TouchControlSquare, radius: Float): Boolean {
        val dx = x - square.centerX
        val dy = y - square.centerY
        return dx * dx + dy * dy <= radius * radius
    }
}
