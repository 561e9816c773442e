/*
 * Paints a layered gradient menu backdrop, fits a fixed-size design scene into whatever space the
 * screen offers, and derives safe-area padding from window insets. MenuStage reads its own
 * constraints, turns them into a scale factor and a compact flag, lays the scene out at design
 * size and scales it about its centre. It then hands both values down through composition locals.
 * Content outside a MenuStage sees the locals' defaults.
 */
package io.rennetec.ui.components

// Out of the build: the variants that conflict with the kit in MenuChrome.kt: the fixed-size
// MenuStage with its menuSafePadding, and the gradient MenuBackdrop over the unknown MenuC palette.

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp



// ── Private helpers ──────────────────────────────────────────────────────────

private val LocalMenuScale: ProvidableCompositionLocal<Float> =
    staticCompositionLocalOf { 1f }

/**
 * Without a providing MenuStage, readers get a scale of 1f and a non-compact layout.
 */
private val LocalCompactMenu: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

@Composable
fun MenuBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Canvas size is in pixels, so both gradients scale with the drawn area rather than with
        // density.
        val w = size.width
        val h = size.height
        // Soft highlight wash over the backdrop.
        drawRect(
            Brush.verticalGradient(
                0f to Color(0x553B86FF),
                0.5f to MenuC.Highlight.copy(alpha = 0f),
                1f to Color(0x33000000),
                startY = 0f,
                endY = h,
            ),
        )
        // Blue glow centred horizontally at a quarter of the height; with h = 800 the centre sits
        // at y = 200 and the radius is 480, so it fades out by y = 680, above the bottom edge.
        drawRect(
            Brush.radialGradient(
                0f to Color(0x33457CD5), // Blue (alpha .20) at top
                1f to MenuC.Blue.copy(alpha = 0f),
                center = Offset(w * 0.5f, h * 0.25f),
                radius = h * 0.6f,
            ),
        )
    }
}

/** Draws the full skybox stage and fits a fixed 1440x810 scene inside it. */
@Composable
fun MenuStage(
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(MenuSky)
    ) {
        // The .value calls turn the dp constraints into plain floats for the scale and compact
        // helpers.
        val scene = maxWidth.value
        val containedHeight = maxHeight.value
        val scale = menuStageScale(scene, containedHeight)
        val compact = compactMenuLayout(scene, containedHeight)
        // The required size pins layout to the design dimensions whatever the parent allows.
        // graphicsLayer scales only the drawing, so the centred alignment plus the centre
        // transform origin keep the scaled scene centred.
        Box(
            modifier = Modifier
                .requiredWidth(MenuDesignWidth.dp)
                .requiredHeight(MenuDesignHeight.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    transformOrigin = TransformOrigin.Center
                }
        ) {
            // Static locals recompose every reader under this provider whenever the scale or
            // compact value changes.
            androidx.compose.runtime.CompositionLocalProvider(
                LocalMenuScale provides scale,
                LocalCompactMenu provides compact,
                content = { content() }
            )
        }
        // As a later sibling of the scaled box, the overlay draws on top of the scene at real
        // screen size, unscaled.
        overlay()
    }
}

/**
 * Pushes content clear of the device's system bars and display cutout.
 */
@Composable
private fun Modifier.menuSafePadding(): Modifier {
    // The union takes the larger of the bar and cutout inset on each side.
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
    // The bottom inset is halved but kept at least 8dp. At density 2, 48px becomes 24dp and then
    // 12dp, while 10px becomes 5dp, then 2.5dp, then 8dp. A zero inset adds no padding.
    val bottom = if (rawBottom > 0) {
        maxOf(with(density) { rawBottom.toDp() } * 0.5f, 8.dp)
    } else {
        0.dp
    }
    return padding(start = left, top = top, end = right, bottom = bottom)
}
