/*
 * Describes one vibration request by its length in milliseconds, its intensity and its priority.
 */
package io.rennetec.ui.input

data class HapticPulse(
    val durationMs: Int,
    val intensity: Float,
    val priority: Int,
)
