package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// --- Color palette: chip fills and their darker lips ---
private val MenuYellow       = Color(0xFFFFD541)
private val MenuYellowLip    = Color(0xFFE3B41A)
private val MenuNavy         = Color(0xFF0B7EC4)
private val MenuNavyLip      = Color(0xFF086394)
private val MenuInk          = Color(0xFF06324A)

/**
 * Compact pressable chip with a solid fill over a darker lip.
 * Yellow when selected, navy otherwise.
 */
@Composable
fun MenuChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val bg        = if (selected) MenuYellow else MenuNavy
    val lip       = if (selected) MenuYellowLip else MenuNavyLip
    val textColor = if (selected) MenuInk else Color.White
    val shape     = RoundedCornerShape(mdp(12))
    // At rest the lip sits this far below the face and shows as a band under it.
    val offset    = mdp(3); val h = mdp(40)
    // One interaction source feeds the press scale and both layer offsets, so they move together;
    // with indication null, no ripple is drawn over the chip.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale = rememberArcadePressedScale(pressed)

  Box(contentAlignment = Alignment.TopStart,
        modifier = modifier
            .scale(pressScale)
            .height(h)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
  ) {
        // Intense bottom gutter — makes it read as a 3D button
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = if (pressed) 1.dp else offset)
                .clip(shape)
                .background(lip)
        )
        // The face must come after the lip so it paints over it.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .matchParentSize()
                .offset(y = if (pressed) offset - mdp(1) else 0.dp)
                .clip(shape)
                .background(bg)
                .padding(horizontal = mdp(8))
        ) {
            // A single line keeps the label inside the fixed height.
            Text(label, color = textColor, fontSize = msp(12), fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}
