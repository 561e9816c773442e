/*
 * Pairs a combat feedback message with the Compose Color used to draw it.
 */
package io.rennetec.ui.components

import androidx.compose.ui.graphics.Color

internal data class ComposeCombatFeedback(
    val text: String,
    val color: Color
)
