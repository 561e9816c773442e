/*
 * Describes one touch control as the editor lays it out, linking a TouchControlTarget and an
 * optional TouchControlSlot to an on-screen Rect, a round flag and a display label.
 */
package io.rennetec.ui.components

import androidx.compose.ui.geometry.Rect

import io.rennetec.settings.TouchControlSlot
import io.rennetec.ui.hud.TouchControlTarget

internal class EditorControl(
    val key: String,
    val target: TouchControlTarget,
    val slot: TouchControlSlot?,
    val rect: Rect,
    val round: Boolean,
    val label: String
)
