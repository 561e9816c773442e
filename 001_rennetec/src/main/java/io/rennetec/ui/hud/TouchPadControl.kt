/*
 * A rectangular touch pad for one control role. contains accepts points up to 14% of the width or
 * height outside each edge, for example 14 units on either side of a 100-wide pad.
 */
package io.rennetec.ui.hud

data class TouchPadControl(
    val target: TouchControlTarget,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val centerX: Float get() = left + width * 0.5f
    val centerY: Float get() = top + height * 0.5f
    fun contains(x: Float, y: Float): Boolean {
        val slopX = width * 0.14f
        val slopY = height * 0.14f
        return x >= left - slopX && x <= left + width + slopX &&
            y >= top - slopY && y <= top + height + slopY
    }
}
