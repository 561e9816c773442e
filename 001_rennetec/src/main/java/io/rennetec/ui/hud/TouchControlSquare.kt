/*
 * Square control bounds in design units, with the centre derived from them.
 */
package io.rennetec.ui.hud

data class TouchControlSquare(
    val left: Float,
    val top: Float,
    val size: Float,
) {
    val centerX: Float get() = left + size * 0.5f
    val centerY: Float get() = top + size * 0.5f
}
