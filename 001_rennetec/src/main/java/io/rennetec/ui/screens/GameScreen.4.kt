/*
 * Renders a one-line, heaviest-weight text label showing whether sound is on or off.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * As a RowScope extension it can only be called from inside a Row's content, and being private it
 * is visible only in this file.
 */
@Composable
private fun RowScope.CompactMatchOverlaySoundLabel(isMuted: Boolean) {
    // Only the word after the colon changes, so true gives "SOUND: OFF" and false gives "SOUND:
    // ON".
    Text(if (isMuted) "SOUND: OFF" else "SOUND: ON", fontWeight = FontWeight.Black)
}
