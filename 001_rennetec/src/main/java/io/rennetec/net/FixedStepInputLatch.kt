package io.rennetec.net

import io.rennetec.game.PlayerInput

/** Latches discrete actions between render frames for the next fixed step. */
class FixedStepInputLatch {
    private var pressed = false

    /**
     * Presses only accumulate, so a press in any frame survives until the next take.
     */
    fun offer(input: PlayerInput) { pressed = pressed || input.actionPressed }

    /**
     * Clears the latch, so each press reaches exactly one fixed step.
     */
    fun take(input: PlayerInput): PlayerInput = input.copy(actionPressed = pressed).also {
        pressed = false
    }

    fun reset() { pressed = false }
}
