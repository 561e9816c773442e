package io.rennetec.ui.hud

/** A complete context-button arrangement ready for layout and hit testing. */
data class TouchPadPlacement(val controls: List<TouchPadControl>) {

    /**
     * The first control with that target is returned; both brake slots map to Brake, so the left
     * pedal wins.
     */
    fun of(target: TouchControlTarget): TouchPadControl? =
        controls.firstOrNull { it.target == target }

    /**
     * Find the control under a design-space point, or `null` for empty ground.
     * The pause button wins any overlap.
     */
    fun hitTest(designWidth: Float, x: Float, y: Float): TouchControlTarget? {
        val pause = TouchControlGeometry.pauseBounds(designWidth)
        // A touch inside the pause bounds counts as empty ground, so the pause button is never
        // shadowed by a control beneath it.
        if (x in pause[0]..(pause[0] + pause[2]) && y in pause[1]..(pause[1] + pause[3])) return null
        return controls.firstOrNull { it.contains(x, y) }?.target
    }
}
