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

@Composable
private fun BoxScope.MatchOverlayBody(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    muted: Boolean?,
    onToggleMute: () -> Unit,
    onControls: () -> Unit
) {
    // Padding by safeDrawing insets keeps the centered panel clear of status bars, cutouts and the
    // keyboard while the overlay still fills the screen.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center
    ) {
        // The BoxWithConstraints scope is passed on as scope, so the content can read the
        // inset-reduced maxWidth and maxHeight when choosing its layout.
        MatchOverlayContent(
            eyebrow = eyebrow,
            title = title,
            message = message,
            primaryLabel = primaryLabel,
            stats = stats,
            hint = hint,
            onPrimary = onPrimary,
            onExit = onExit,
            muted = muted,
            onToggleMute = onToggleMute,
            onControls = onControls,
            scope = this
        )
    }
}

@Composable
private fun RowScope.CompactMatchOverlaySoundLabel(isMuted: Boolean) {
    // The label shows the current state, so it reads OFF while muted and ON otherwise.
    Text(if (isMuted) "SOUND: OFF" else "SOUND: ON", fontWeight = FontWeight.Black)
}
