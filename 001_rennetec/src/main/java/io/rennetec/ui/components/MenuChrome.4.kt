package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Arcade pill menu item. It draws a face and a lip layer, shifts them while
// pressed, and places the content in a row.
@Composable
fun MenuArcadePill(
    face: Color,
    lip: Color,
    shape: RoundedCornerShape,
    lipOffset: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.CenterStart,
    contentPadding: Dp = mdp(18),
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the pressed state survives recomposition; the same source is passed to
    // clickable so that pressed follows taps on this item.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale = rememberArcadePressedScale(pressed)
    // While pressed the face sinks by lipOffset minus mdp(1) and the lip rises to 1.dp, so the lip
    // edge largely disappears as if pushed in. For example, with lipOffset 6.dp it goes from 6.dp
    // to 1.dp.
    val faceOffset = if (pressed) lipOffset - mdp(1) else 0.dp
    val lipOffsetActual = if (pressed) 1.dp else lipOffset
    // The ripple is off, so the scale and offsets are the only press feedback.
    Box(
        modifier
            .scale(scale)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ),
    ) {
        // The lip is drawn first so the face paints over it.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipOffsetActual)
                .clip(shape)
                .background(lip),
        )
        // Padding comes after background, so the face colour also fills the padded area.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = faceOffset)
                .clip(shape)
                .background(face)
                .padding(horizontal = contentPadding),
            contentAlignment = contentAlignment,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) { content() }
        }
    }
}
