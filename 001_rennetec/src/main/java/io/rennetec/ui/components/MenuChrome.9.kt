package io.rennetec.ui.components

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

/**
 * Draws in a fixed order: backdrop, then padded content, then overlay, so the overlay paints above
 * everything else.
 */
@Composable
fun MenuStage(
    overlay: @Composable BoxWithConstraintsScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MenuC.Canvas)
            // Swallow taps that land on the backdrop outside the content.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        content = {
            val scale = menuStageScale(maxWidth.value, maxHeight.value)
            MenuBackdrop(Modifier.fillMaxSize())
            CompositionLocalProvider(
                LocalMenuScale provides scale,
                LocalCompactMenu provides compactMenuLayout(maxWidth.value, maxHeight.value),
            ) {
                // propagateMinConstraints = false lets content measure smaller than the full
                // screen instead of being forced to fill it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .menuSafePadding(),
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = false,
                ) {
                    content()
                }
                // The overlay sits outside the safe-area padding so it can
                // cover the full screen.
                overlay()
            }
        },
    )
}


// ── Private helpers ──────────────────────────────────────────────────────────

private val LocalMenuScale: ProvidableCompositionLocal<Float> =
    staticCompositionLocalOf { 1f }

/**
 * Reads outside MenuStage get false. Being static, any change recomposes the whole provided
 * subtree.
 */
private val LocalCompactMenu: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// Pads content clear of the system bars and display cutouts.
@Composable
private fun Modifier.menuSafePadding(): Modifier {
    val d = LocalDensity.current
    val (cutout, l, t, r, b) = rememberSafeCutoutAndEdges()
    // A side with no inset gets no padding. With a cutout present, only the
    // cutout side keeps its full inset; the other sides get a small margin.
    fun Int.side(isCutoutSide: Boolean): Dp {
        if (this <= 0) return 0.dp
        return if (cutout != null && !isCutoutSide) 6.dp else d.toDp(this)
    }
    // Left and right always count as cutout sides and keep their full inset. With a cutout, top
    // and bottom shrink to 6.dp, e.g. a 96px top bar at density 2 gives 6.dp rather than 48.dp.
    return padding(
        PaddingValues(
            start = l.side(isCutoutSide = true),
            top = t.side(isCutoutSide = false),
            end = r.side(isCutoutSide = true),
            bottom = b.side(isCutoutSide = false),
        ),
    )
}

@Composable
fun MenuBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier) {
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
        // For h = 1000 the glow centres at y = 250 and fades fully by radius 600.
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

/**
 * Draws a right-pointing triangle. For w = 100, h = 50 the points are (18, 4), (18, 46) and (96,
 * 25).
 */
private fun DrawScope.menuPlayPillDraw() {
    val w = size.width
    val h = size.height
    val triW = w * 0.18f
    val triPath = Path().apply {
        moveTo(triW, h * 0.08f)
        lineTo(triW, h * 0.92f)
        lineTo(w * 0.96f, h * 0.5f)
        close()
    }
    drawPath(triPath, Color.White)
}
