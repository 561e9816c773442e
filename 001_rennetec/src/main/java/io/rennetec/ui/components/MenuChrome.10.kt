package io.rennetec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * MenuNavy fills only the play badge, and MenuInk colors both texts of the pill.
 */
private val MenuNavy = Color(0xFF0B7EC4)
private val MenuInk = Color(0xFF06324A)

// Row content of the play pill: a round badge with the play icon, then the title and subtitle.
@Composable
private fun RowScope.MenuPlayPillContent(subtitle: String) {
    Box(
        modifier = Modifier.size(mdp(48)).background(MenuNavy, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Centered by the box, the 18-unit canvas leaves a 15-unit margin on each side of the
        // 48-unit badge: (48 − 18) / 2 = 15.
        Canvas(modifier = Modifier.size(mdp(18))) { menuPlayPillDraw(this) }
    }
    Spacer(Modifier.width(mdp(14)))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "PLAY",
            color = MenuInk,
            fontSize = msp(34),
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = msp(1.2f),
        )
        // The subtitle uses the title's ink at 78% opacity, so it reads as secondary while keeping
        // the same hue.
        Text(
            text = subtitle,
            color = MenuInk.copy(alpha = 0.78f),
            fontSize = msp(13),
            fontWeight = FontWeight.Bold,
            letterSpacing = msp(1.2f),
        )
    }
}

// Row content of the home chip: the glyph followed by a single-line title.
@Composable
private fun RowScope.MenuHomeChipContent(title: String, icon: MenuGlyph) {
    MenuGlyphIcon(icon, mdp(20), Color.White)
    Spacer(Modifier.width(mdp(8)))
    // maxLines = 1 keeps the chip one line tall, so a long title is cut off instead of wrapping.
    Text(
        text = title,
        color = Color.White,
        fontSize = msp(13),
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Black,
        letterSpacing = msp(0.35f),
        maxLines = 1,
    )
}
