/*
 * Returned from a DisposableEffect to undo a bounds listener's registration when the effect leaves
 * composition or restarts.
 */
package io.rennetec.render

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Container
import java.awt.Window

/**
 * Detaches the bounds listener from both the window and its content pane, matching where it was
 * registered.
 */
class HudBoundsListenerRemoval(
    private val owner: Window,
    private val listener: HudWindowBoundsListener,
    private val contentPane: Container,
) : DisposableEffectResult {
    override fun dispose() {
        owner.removeComponentListener(listener)
        contentPane.removeComponentListener(listener)
    }
}
