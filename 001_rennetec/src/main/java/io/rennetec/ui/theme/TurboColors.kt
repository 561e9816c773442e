/*
 * Named opaque ARGB colors shared by the theme, which the palette draws from.
 */
package io.rennetec.ui.theme

import androidx.compose.ui.graphics.Color

object TurboColors {
    val Midnight = Color(0xFF06324A)
    val Navy = Color(0xFF0B7EC4)
    val ElectricBlue = Color(0xFF14B4C8)
    val IceBlue = Color(0xFFC4F0FF)
    val Cyan = Color(0xFF4EC8FF)
    val Sun = Color(0xFFFFD541)
    val Orange = Color(0xFFFF8A28)
    val HotRed = Color(0xFFFF3D56)
    val Mint = Color(0xFF55F0A8)
    val Ink = Color(0xFF06324A)
    val Cloud = Color(0xFFFFFFFF)
    val Mist = Color(0xFFD4E8F8)
    /**
     * Panel refers to Navy, so editing Navy changes Panel too.
     */
    val Panel = Navy
    val PanelLight = Color(0xFF086394)
}
