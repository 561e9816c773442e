package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * MenuChrome — the main-menu visual language: palette, design-size scaling,
 * the sky stage and the arcade pills.
 */

val MenuYellow = Color(0xFFFFD541)      // play pill body
val MenuYellowLip = Color(0xFFE3B41A)   // play pill underside
val MenuSky = Color(0xFF4EC8FF)         // sky top
val MenuSkyHorizon = Color(0xFFC4F0FF)  // sky near horizon
val MenuLagoon = Color(0xFF14B4C8)      // water
val MenuNavy = Color(0xFF0B7EC4)        // sign/button blue
val MenuNavyLip = Color(0xFF086394)     // darker blue
val MenuInk = Color(0xFF06324A)         // outlines / dark glyphs

// ── Design-size dp scaling ──
// The menu is designed at 1440x810 dp (16:9).  MenuStage publishes a scale
// factor; leaf composables use mdp()/msp() to get design-relative units.
const val MenuDesignWidth: Float = 1440f
const val MenuDesignHeight: Float = 810f

/**
 * Defaults to 1, so mdp/msp outside a MenuStage return design units unchanged.
 */
val LocalMenuScale = staticCompositionLocalOf { 1f }
val LocalCompactMenu = staticCompositionLocalOf { false }

fun compactMenuLayout(widthDp: Float, heightDp: Float): Boolean {
    // Only landscape counts, so a square or portrait screen is never compact, whatever its height.
    val landscape = widthDp > heightDp
    return landscape && heightDp < 540f
}

fun menuStageScale(widthDp: Float, heightDp: Float): Float {
    // This is the fit-inside factor, set by the tighter axis: 800x400 dp gives min(0.556, 0.494) =
    // 0.494.
    val contained = min(widthDp / MenuDesignWidth, heightDp / MenuDesignHeight)
    // Compact screens never shrink below 0.75, so the scene may overflow the screen; 800x400 is
    // compact, so 0.494 becomes 0.75. Elsewhere the floor only keeps the scale positive.
    val floor = if (compactMenuLayout(widthDp, heightDp)) 0.75f else 0.01f
    return contained.coerceAtLeast(floor)
}

/** Scale a design-dp value by the current menu stage factor. */
@Composable fun mdp(n: Int): Dp = Dp(n * LocalMenuScale.current)
@Composable fun mdp(n: Float): Dp = Dp(n * LocalMenuScale.current)

/** Scale a design-sp value by the current menu stage factor. */
@Composable fun msp(n: Int): TextUnit = msp(n.toFloat())
@Composable fun msp(n: Float): TextUnit {
    val scale = LocalMenuScale.current
    val value = n * scale
    // Compact layouts keep regular text at a readable minimum size.
    val floor = if (LocalCompactMenu.current && n >= 9f) 12f else 0f
    return value.coerceAtLeast(floor).sp
}

/** Draws the full skybox stage and fits a fixed 1440x810 scene inside it. */
@Composable
fun MenuStage(
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MenuSky)
    ) {
        val scene = maxWidth.value
        val containedHeight = maxHeight.value
        val scale = menuStageScale(scene, containedHeight)
        val compact = compactMenuLayout(scene, containedHeight)
        Box(
            modifier = Modifier
                .width(MenuDesignWidth.dp)
                .height(MenuDesignHeight.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    transformOrigin = TransformOrigin.Center
                }
        ) {
            androidx.compose.runtime.CompositionLocalProvider(
                LocalMenuScale provides scale,
                LocalCompactMenu provides compact,
                content = { content() }
            )
        }
        // Drawn after the scene so it sits on top, unscaled; it is outside the provider above, so
        // mdp/msp here don't see this stage's scale.
        overlay()
    }
}

/**
 * Pushes content clear of the device's system bars and display cutout.
 */
@Composable
private fun Modifier.menuSafePadding(): Modifier {
    val insets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    val density = LocalDensity.current
    val layout = LocalLayoutDirection.current
    val cutout = symmetricCutoutSide()
    val rawLeft = insets.getLeft(density, layout)
    val rawRight = insets.getRight(density, layout)
    val rawBottom = insets.getBottom(density)
    val left = menuSafePaddingSide(density, cutout, rawLeft, cutout == CutoutSide.Left)
    val right = menuSafePaddingSide(density, cutout, rawRight, cutout == CutoutSide.Right)
    val top = with(density) { insets.getTop(density).toDp() }
    // The bottom gets half its inset, at least 8 dp: a 48 dp bar gives 24 dp, a 10 dp bar gives 8
    // dp. With no bottom inset the padding stays zero.
    val bottom = if (rawBottom > 0) {
        maxOf(with(density) { rawBottom.toDp() } * 0.5f, 8.dp)
    } else {
        0.dp
    }
    return padding(start = left, top = top, end = right, bottom = bottom)
}

/** The yellow arcade play pill with a subtitle. */
@Composable
fun MenuPlayPill(subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    MenuArcadePill(
        top = MenuYellow, bottom = MenuYellowLip,
        shape = RoundedCornerShape(mdp(28)),
        depth = mdp(7),
        onClick = onClick,
        modifier = modifier.height(mdp(108)),
        align = Alignment.Center,
    ) {
        menuPlayPillContent(subtitle, this)
    }
}
