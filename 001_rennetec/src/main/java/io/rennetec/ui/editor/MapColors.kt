/*
 * Holds fixed colours as vals of a single object, so every reader shares the same Color values and
 * none of them change at run time.
 */
package io.rennetec.ui.editor

import androidx.compose.ui.graphics.Color

/** Canvas palette of the editor map preview. */
internal object MapColors {
    val sea = Color(0xFF12447A)
    val land = Color(0xFF6E8A6A)

    val asphalt = Color(0xFF3C4552)
    val deck = Color(0xFF7A6A54)
    val bridge = Color(0xFFB56A48)
    val bridgeRamp = Color(0xFF8C4634)
    val bridgePassage = Color(0xFF1A5A8C)
    val Curb = Color(0xFFE8EDF5)

    val podMagenta = Color(0xFFC13BA8)
    val podStripe = Color(0xFFE0524A)
    val podRock = Color(0xFF8C8478)
    val pit = Color(0xFFFF7A1E)
    val boost = Color(0xFF3CF0FF)
    val playerStart = Color(0xFFFFE156)
    val start = Color(0xFF55F0A8)
    val respawn = Color(0xFF7FD3FF)
    val crate = Color(0xFFFFB03C)
    val helipad = Color(0xFFF2F6FF)
    /**
     * The leading byte is the alpha in Compose's ARGB packing, and here it is low, so grid lines
     * are drawn faintly over the map.
     */
    val grid = Color(0x14FFFFFF)
    val selection = Color(0xFFFFFFFF)

    val ramp = Color(0xFFB6F24A)
    val rampLip = Color(0xFFF2FFD0)

    val whirlpool = Color(0xFF7A4CD8)
    val whirlpoolCore = Color(0xFF2A0F52)

    val current = Color(0xFF43D2C0)
    val geyser = Color(0xFFFFFFFF)
    val shallow = Color(0xFFE3D3A0)
}
