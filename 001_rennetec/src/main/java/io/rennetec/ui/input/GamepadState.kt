package io.rennetec.ui.input

data class GamepadState(
    /** Steering axis. */
    val steer: Float,
    /** Throttle axis. */
    val throttle: Float,
    /** Context action. */
    val action: Boolean,
    /** Pause button. */
    val pause: Boolean,
    /** Jump button. */
    val jump: Boolean,
    /** Menu/results confirm. */
    val confirm: Boolean,
    /** Menu cancel/back. */
    val cancel: Boolean = false,
    /** Continuous left-stick axes. */
    val leftStickX: Float = 0f,
    val leftStickY: Float = 0f,
)
