package io.rennetec.render

import androidx.compose.ui.graphics.Color

import kotlin.ranges.coerceIn

/**
 * Scales each channel toward black; amount 0.25 turns red 0.8 into 0.6. Alpha is kept.
 */
internal fun Color.darken(amount: Float): Color =
    copy(
        red = (red * (1f - amount)).coerceIn(0f, 1f),
        green = (green * (1f - amount)).coerceIn(0f, 1f),
        blue = (blue * (1f - amount)).coerceIn(0f, 1f),
    )

/**
 * Moves each channel toward white by the fraction amount; 0.5 turns 0.4 into 0.7. Alpha is kept.
 */
internal fun Color.lighten(amount: Float): Color {
    return copy(
        red = (red + (1f - red) * amount).coerceIn(0f, 1f),
        green = (green + (1f - green) * amount).coerceIn(0f, 1f),
        blue = (blue + (1f - blue) * amount).coerceIn(0f, 1f),
    )
}
