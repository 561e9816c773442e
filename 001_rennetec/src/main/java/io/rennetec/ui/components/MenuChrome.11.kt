package io.rennetec.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Content of the navy pill: a square icon well, then the title above the subtitle.
@Composable
private fun RowScope.menuNavyPillContent(
    icon: MenuGlyph,
    title: String,
    subtitle: String,
) {
    // The caller's Row places these children left to right. The fixed 48 well keeps the text at
    // the same offset whatever the glyph, and the centred 28 glyph leaves 10 on each side.
    Box(
        Modifier.size(mdp(48)),
        contentAlignment = Alignment.Center,
    ) {
        MenuGlyphIcon(icon, glyphSize = mdp(28), tint = Color.White)
    }
    Spacer(Modifier.width(mdp(14)))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            title,
            color = Color.White,
            fontSize = msp(26),
            fontWeight = FontWeight.Black,
            letterSpacing = msp(0.4f),
        )
        // Same white as the title at 78% opacity, so the subtitle reads as secondary without a
        // second colour.
        Text(
            subtitle,
            color = Color.White.copy(alpha = 0.78f),
            fontSize = msp(13),
            fontWeight = FontWeight.Bold,
            letterSpacing = msp(1.0f),
        )
    }
}

// Reads the choice chip's pressed state.
private fun menuChoiceChipPressed(pressed: State<Boolean>): Boolean =
    pressed.value

// Reads the arcade pill's pressed state.
private fun menuArcadePillPressed(pressed: State<Boolean>): Boolean =
    pressed.value
