/*
 * Private helpers shifting a Color's RGB toward black or white, keeping alpha.
 */
package io.rennetec.render

import androidx.compose.ui.graphics.Color

/**
 * Scales each channel by 1 - amount, so 0.25 turns 0.8 into 0.6.
 */
private fun Color.darken(amount: Float): Color =
    copy(red = (red * (1f - amount)).coerceIn(0f, 1f),
        green = (green * (1f - amount)).coerceIn(0f, 1f),
        blue = (blue * (1f - amount)).coerceIn(0f, 1f))

/**
 * Moves each channel that fraction of the way to 1, so 0.5 turns 0.4 into 0.7.
 */
private fun Color.lighten(amount: Float): Color =
    copy(red = (red + (1f - red) * amount).coerceIn(0f, 1f),
        green = (green + (1f - green) * amount).coerceIn(0f, 1f),
        blue = (blue + (1f - blue) * amount).coerceIn(0f, 1f))
