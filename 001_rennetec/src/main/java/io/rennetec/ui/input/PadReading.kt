/*
 * Pairs a controller's id and name with one GamepadState reading.
 */
package io.rennetec.ui.input

data class PadReading(
    val id: String,
    val name: String,
    val state: GamepadState,
)
