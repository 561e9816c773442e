/*
 * Holds a controller's connection flag, detail text and left-stick axes, and derives a label to
 * show.
 */
package io.rennetec.ui.input

data class GamepadStatus(
    val connected: Boolean,
    val name: String?,
    val detail: String,
    val leftStickX: Float = 0f,
    val leftStickY: Float = 0f,
) {
    fun isConnected(): Boolean = connected

    val displayName: String
        get() = when {
            // A disconnected status overrides any name, and a null or blank name falls back to the
            // generic label.
            !connected -> "No controller"
            !name.isNullOrBlank() -> name
            else -> "Gamepad"
        }
}
