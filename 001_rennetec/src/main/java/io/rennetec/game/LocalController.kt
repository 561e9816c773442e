/*
 * Identifies a local input source: either a gamepad keyed by its pad id, or the single keyboard.
 */
package io.rennetec.game

sealed interface LocalController {
    val key: String

    data class Pad(val padId: String) : LocalController {
        override val key: String get() = padId
    }

    data object Keyboard : LocalController {
        override val key: String = "keyboard"
    }
}
