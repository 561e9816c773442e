package io.rennetec.render.gpu

/**
 * Owns the overlay's animation clock: while animate is false `lastWall` resets, and each step is
 * capped, so resuming never integrates a huge time jump.
 */
internal class MenuBoatMotion {
    private var lastWall: Double? = null
    private var idleYaw = 0.85f

    fun pause() { lastWall = null }

    /** Advance (if animating) and fold in the drag; returns the yaw to render at [time]. */
    fun yaw(time: Double, input: MenuPreviewInput): Float {
        val last = lastWall
        if (last != null && input.animate && !input.dragging) {
            // A step is clamped to 0–0.1 s, so a stall or a backwards clock moves the idle spin by
            // at most 0.1 s.
            val frame = (time - last).toFloat().coerceIn(0f, 0.1f)
            idleYaw = menuBoatIdleYaw(idleYaw, frame, animate = true)
        }
        // Not animating clears the clock, so the first animated frame after that only sets the
        // start time and does not step.
        lastWall = if (input.animate) time else null
        return idleYaw + input.dragYaw
    }
}
