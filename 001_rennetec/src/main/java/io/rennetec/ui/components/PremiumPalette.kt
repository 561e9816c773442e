/*
 * Holds field top and bottom colors, border colors, label and sparkle colors.
 */
package io.rennetec.ui.components

import androidx.compose.ui.graphics.Color

data class PremiumPalette(
    val fieldTop: Color,
    val fieldBottom: Color,
    val border: List<Color>,
    val label: Color,
    val sparkle: Color,
)
