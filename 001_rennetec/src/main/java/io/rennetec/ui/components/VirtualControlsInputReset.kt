package io.rennetec.ui.components

import androidx.compose.runtime.DisposableEffectResult
import io.rennetec.game.InputController

/**
 * Disposable effect that clears live input when the virtual controls leave
 * composition.
 */
class VirtualControlsInputReset(private val input: InputController) : DisposableEffectResult {
    override fun dispose() {
        // All three inputs reset to neutral, so nothing stays held after the controls are removed.
        input.steer = 0f; input.throttle = 0f; input.actionHeld = false
    }
}
