package io.rennetec.ui.editor

import androidx.compose.ui.graphics.Color

/** Canvas palette of the editor map preview. */
private object MapColors {
    val Sea = Color(0xFF12447A)
    val Land = Color(0xFF6E8A6A)

    val Asphalt = Color(0xFF3C4552)
    val Deck = Color(0xFF7A6A54)
    val Bridge = Color(0xFFB56A48)
    val BridgeRamp = Color(0xFF8C4634)
    val BridgePassage = Color(0xFF1A5A8C)
    val Curb = Color(0xFFE8EDF5)

    val PodMagenta = Color(0xFFC13BA8)
    val PodStripe = Color(0xFFE0524A)
    val PodRock = Color(0xFF8C8478)
    val Pit = Color(0xFFFF7A1E)
    val Boost = Color(0xFF3CF0FF)
    val PlayerStart = Color(0xFFFFE156)
    val Start = Color(0xFF55F0A8)
    val Respawn = Color(0xFF7FD3FF)
    val Crate = Color(0xFFFFB03C)
    val Helipad = Color(0xFFF2F6FF)
    /**
     * An alpha of 0x14 keeps the grid lines faint over the sea and land fills.
     */
    val Grid = Color(0x14FFFFFF)
    val Selection = Color(0xFFFFFFFF)

    val Ramp = Color(0xFFB6F24A)
    val RampLip = Color(0xFFF2FFD0)

    val Whirlpool = Color(0xFF7A4CD8)
    val WhirlpoolCore = Color(0xFF2A0F52)

    val Current = Color(0xFF43D2C0)
    /**
     * Geyser and Selection share opaque white, so their look on the canvas comes from shape and
     * not colour.
     */
    val Geyser = Color(0xFFFFFFFF)
    val Shallow = Color(0xFFE3D3A0)
}
