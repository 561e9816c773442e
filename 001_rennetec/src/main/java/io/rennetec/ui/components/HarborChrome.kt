/*
 * Builds the menu chrome: a full-screen layered backdrop that hosts centered content, and a
 * modifier that paints a rounded navy panel with a darker lip showing below it.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/** Shared menu background: menu backdrop under a navy tint, content centered on top. */
@Composable
fun HarborBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Children stack in declaration order, so the backdrop draws first, the tint covers it and the
    // content sits on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MenuBackdrop(Modifier.fillMaxSize())
        Box(
            Modifier
                .fillMaxSize()
                .background(MenuNavyLip.copy(alpha = 0.65f)),
        )
        // The caller's modifier sizes only this content box, not the backdrop layers.
        Box(modifier, contentAlignment = Alignment.Center) { content() }
    }
}

/** Rounded menu navy panel with a lip drawn 6dp below it. */
fun Modifier.harborPanel(): Modifier = this
    .drawBehind {
        // Drawn before the background, this same-size rect shifted 6dp down shows only as a 6dp
        // strip under the panel's bottom edge.
        drawRoundRect(
            color = MenuNavyLip,
            topLeft = Offset(0f, 6.dp.toPx()),
            size = size,
            cornerRadius = CornerRadius(18.dp.toPx(), 18.dp.toPx()),
        )
    }
    .background(MenuNavy, RoundedCornerShape(18.dp))
