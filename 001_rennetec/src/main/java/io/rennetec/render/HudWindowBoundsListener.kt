/*
 * Keeps a Compose state holding the window's content bounds current from AWT component events.
 * Each event recomputes the bounds from scratch through contentBoundsOnScreen, so no event data is
 * needed.
 */
package io.rennetec.render

import androidx.compose.runtime.MutableState
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * Republishes the owner's content bounds to Compose state whenever the window or its content pane
 * moves, resizes or is shown, so the HUD overlay tracks the window.
 */
class HudWindowBoundsListener internal constructor(
    private val owner: Window,
    private val boundsDelegate: MutableState<HudWindowBounds>,
) : ComponentAdapter() {
    /**
     * All three handlers do the same full recompute and never read the event passed to them.
     */
    override fun componentMoved(event: ComponentEvent) {
        boundsDelegate.value = owner.contentBoundsOnScreen()
    }

    override fun componentResized(event: ComponentEvent) {
        boundsDelegate.value = owner.contentBoundsOnScreen()
    }

    override fun componentShown(event: ComponentEvent) {
        boundsDelegate.value = owner.contentBoundsOnScreen()
    }
}
