/*
 * Stores the arena's width, height, cell size and theme alongside a fixed pit color, and keeps
 * shared geometry lists and ramp colors in its companion object.
 */
package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme

class StaticArenaMesh(
    private val width: Float,
    private val height: Float,
    private val cell: Float,
    private val theme: ArenaTheme,
) {

    private val pitColor = Color(0xFF26231D)

    /**
     * Companion values are shared by every instance, unlike pitColor.
     */
    companion object {
        val SOLID_TRIANGLE = emptyList<Float>()
        val SKIRT_QUAD = emptyList<Float>()
        val RAMP_DECK = Color(0xFFFFFFFF)
        val RAMP_SIDE = Color(0xFFFFFFFF)
        val RAMP_LIP = Color(0xFFFFFFFF)
    }
}
