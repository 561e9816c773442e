package io.rennetec.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme

// ==================== Background ====================

private const val TWO_PI = 6.2831855f

// A translucent wash over the upper part of the scene that fades out again further down.
internal fun DrawScope.drawDepthHaze() {
    // The desert gets a warm tint; the other themes a cool one.
    val desert = ArenaLayout.active.theme.dressing == ArenaTheme.Dressing.Desert
    // The haze is transparent at the top and again from 53% of the height down, so only a middle
    // band is tinted.
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Transparent,
            0.18f to if (desert) Color(0x22FFE8A0) else Color(0x1FE9FAFF), // start the haze
            0.30f to if (desert) Color(0x18E8C878) else Color(0x18D8F2F7), // thicken
            0.53f to Color.Transparent,                 // fades out again
            startY = 0f, endY = size.height,
        ),
    )
}

/**
 * This paints the sky gradient, the sun and then either clouds or dust, in that order, so later
 * layers cover earlier ones.
 */
internal fun DrawScope.drawAtmosphere() {
    val theme = ArenaLayout.active.theme
    // With no startY or endY, the gradient spans the whole draw area, so its stops are fractions
    // of the full height.
    drawRect(Brush.verticalGradient(
        // Full-height vertical sky: top colour down to the horizon.
        0f to drawAtmospherePacked(theme.skyTopArgb),
        0.42f to drawAtmospherePacked(theme.skyHorizonArgb),
        0.70f to drawAtmospherePacked(theme.fogArgb),
        1f to drawAtmospherePacked(theme.waterShallowArgb).copy(alpha = 0.35f)
    ))

    // A sun disc in the upper sky with a larger, lower-alpha fringe around it.
    val sun = drawAtmospherePacked(theme.sunArgb)
    val desertSun = theme.dressing == ArenaTheme.Dressing.Desert
    // The disc and its fringe share one centre at 83% width and 14.5% height. The white fringe is
    // drawn second, so it overlays the disc.
    drawCircle(
        sun.copy(alpha = if (desertSun) 0.55f else 0.40f),
        size.minDimension * if (desertSun) 0.13f else 0.095f,
        Offset(size.width * 0.83f, size.height * 0.145f)
    )
    drawCircle(
        Color(0x33FFFFFF),
        size.minDimension * if (desertSun) 0.18f else 0.13f,
        Offset(size.width * 0.83f, size.height * 0.145f)
    )

    // Cloud puffs: their alpha depends on the dressing; the desert gets no clouds at all.
    val clouds = Color.White.copy(
        alpha = when (theme.dressing) {
            ArenaTheme.Dressing.Arctic -> 0.42f
            ArenaTheme.Dressing.Desert -> 0.22f
            else -> 0.76f
        }
    )
    if (theme.dressing != ArenaTheme.Dressing.Desert) {
        listOf(
            Offset(size.width * 0.13f, size.height * 0.170f),
            Offset(size.width * 0.50f, size.height * 0.105f),
            Offset(size.width * 0.70f, size.height * 0.235f),
        ).forEachIndexed { index, center ->
            val scale = size.minDimension * if (index == 1) 0.00125f else 0.00092f
            // The oval's top-left is offset by half its 138×36 size, so it stays centred on the
            // puff point. At minDimension 800 and scale 0.00092 it measures about 101.6 × 26.5 px.
            drawOval(
                color = clouds,
                topLeft = center - Offset(69f * scale, 18f * scale),
                size = Size(138f * scale, 36f * scale),
            )
            // These two circles bulge up from the oval's left and right-centre to form the cloud
            // outline, and they scale with the same factor.
            drawCircle(clouds, 28f * scale, center - Offset(33f * scale, 8f * scale))
            drawCircle(clouds, 36f * scale, center + Offset(12f * scale, -12f * scale))
            // The trailing puff uses a fixed 0.55 alpha, not the per-dressing cloud alpha.
            drawCircle(clouds.copy(alpha = 0.55f), 24f * scale, center + Offset(47f * scale, 2f * scale))
        }
    } else {
        // Arid: a faint dust haze on the horizon instead of clouds.
        drawRect(
            drawAtmospherePacked(theme.fogArgb).copy(alpha = 0.18f),
            topLeft = Offset(0f, size.height * 0.52f),
            size = Size(size.width, size.height * 0.28f)
        )
    }
}
