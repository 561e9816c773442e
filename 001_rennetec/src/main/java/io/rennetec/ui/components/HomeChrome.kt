/*
 * Sizes, colours and panel styling for the home screen. HomeScaffold measures its space, derives a
 * scale with homeScale and provides it through LocalHomeScale. hd and hsp multiply design-size
 * numbers by that scale, so they only adapt when called inside HomeScaffold's content; elsewhere
 * the default scale is 1. homePanel and HomeButton pass their corner, depth and padding through
 * hd.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centralised styling for the home screen.

// Scale factor applied to design-size dimensions, provided by HomeScaffold.
val LocalHomeScale = staticCompositionLocalOf { 1f }

/**
 * The result scales with the provided value: at scale 1.5, hd(16) gives 24.dp.
 */
@Composable
fun hd(n: Int): Dp = (n * LocalHomeScale.current).dp

@Composable
fun hsp(n: Int): TextUnit = (n * LocalHomeScale.current).sp

val HomeOrange = Color(0xFFFF8A1F)

val HomeOrangeLip = Color(0xFFD2600A)

val HomePurple = Color(0xFF6B3BD6)

val HomePurpleLip = Color(0xFF45229A)

val HomeMuted = Color.White.copy(alpha = 0.7f)

val HomeDanger = Color(0xFFFF6B6B)

const val HOME_DESIGN_WIDTH = 760f

const val HOME_DESIGN_HEIGHT = 380f

// Fits the design size into the available space, clamped to a sane range.
fun homeScale(widthDp: Float, heightDp: Float): Float {
    // Taking the smaller ratio makes the design fit both axes: 1140 by 570 dp gives min(1.5, 1.5)
    // = 1.5.
    val scale = minOf(heightDp / HOME_DESIGN_HEIGHT, widthDp / HOME_DESIGN_WIDTH)
    // At 400 by 300 dp, min(0.789, 0.526) = 0.526 is raised to 0.78, so the design is drawn larger
    // than the space.
    return scale.coerceIn(0.78f, 2.2f)
}

@Composable
fun HomeScaffold(content: @Composable BoxScope.() -> Unit) {
    MenuStage {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            CompositionLocalProvider(
                LocalHomeScale provides homeScale(maxWidth.value, maxHeight.value)
            ) {
                content()
            }
        }
    }
}

@Composable
fun Modifier.homePanel(
    face: Color = MenuNavy,
    lip: Color = MenuNavyLip,
    radius: Int = 16
): Modifier {
    val corner = hd(radius)
    val depth = hd(4)
    // Draws the lip colour as a rounded rect shifted down by the depth, behind the panel.
    val drawLip: DrawScope.() -> Unit = remember(lip, depth, corner) {
        {
            drawRoundRect(
                color = lip,
                topLeft = Offset(0f, depth.toPx()),
                size = size,
                cornerRadius = CornerRadius(corner.toPx(), corner.toPx())
            )
        }
    }
    // drawBehind comes before clip, so the shifted lip can show below the panel's bounds;
    // background then paints the clipped face over it.
    return this
        .drawBehind(drawLip)
        .clip(RoundedCornerShape(corner))
        .background(face)
}

@Composable
fun HomeButton(
    face: Color,
    lipColor: Color,
    onClick: () -> Unit,
    modifier: Modifier,
    depth: Int = 4,
    radius: Int = 12,
    padding: Int = 10,
    contentAlignment: Alignment = Alignment.CenterStart,
    content: @Composable RowScope.() -> Unit
) {
    // Integer design sizes become dp through hd before reaching MenuArcadePill.
    MenuArcadePill(
        face = face,
        lip = lipColor,
        shape = RoundedCornerShape(hd(radius)),
        lipOffset = hd(depth),
        onClick = onClick,
        modifier = modifier,
        contentAlignment = contentAlignment,
        contentPadding = hd(padding),
        content = content
    )
}
