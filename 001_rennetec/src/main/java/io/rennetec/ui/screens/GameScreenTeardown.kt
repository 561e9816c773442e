/*
 * Serves as the dispose result of the game screen's DisposableEffect. When the screen leaves
 * composition, dispose hands the input controller and seat inputs to resetInputs, then resets
 * gamepad rumble, cancels the engine's player action input and stops audio, always in that order.
 */
package io.rennetec.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import io.rennetec.audio.AudioDirector
import io.rennetec.game.GameEngine
import io.rennetec.game.InputController
import io.rennetec.ui.input.GamepadRumble

/**
 * Cleanup run when the game screen leaves composition.
 */
class GameScreenTeardown(
    private val rumble: GamepadRumble,
    private val engine: GameEngine,
    private val audio: AudioDirector,
    private val input: InputController,
    private val seatInputs: List<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Inputs are cleared before rumble, engine input and audio stop, so no held control
        // survives the screen.
        resetInputs(input, seatInputs)
        rumble.reset()
        engine.cancelPlayerActionInput()
        audio.stop()
    }
}
