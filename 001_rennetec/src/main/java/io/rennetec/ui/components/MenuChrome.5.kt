package io.rennetec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

private val MenuSky = Color(0xFF4EC8FF)

private val MenuSkyHorizon = Color(0xFFC4F0FF)

@Composable
fun MenuGlyphIcon(glyph: MenuGlyph, glyphSize: Dp, tint: Color) =
    Canvas(Modifier.size(glyphSize)) {
        drawMenuGlyph(
                glyph,
                tint,
                this)
        }

@Composable
fun MenuBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawMenuBackdrop()
        }
}

/** Paints the menu sky: a flat fill with a radial glow near the top. */
fun DrawScope.drawMenuBackdrop() {
    val w = size.width
    val h = size.height
    drawRect(color = MenuSky)
    // The last stop equals MenuSky, so the glow fades into the flat fill. The radius follows width
    // only.
    drawRect(
        brush =
            Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.50f), MenuSkyHorizon, MenuSky),
                center = Offset(w * 0.5f, h * 0.18f),
                radius = w * 0.7f))
    // Faint bubble and anchor marks scattered over the sky, alternating by index.
    val deco = Color.White.copy(alpha = 0.22f)
    // Positions are fractions of canvas width and height, so the pattern scales with any size.
    // Even indices draw circles and odd ones draw anchors.
    listOf(
            0.12f to 0.18f,
            0.22f to 0.72f,
            0.78f to 0.16f,
            0.88f to 0.58f,
            0.08f to 0.48f,
            0.93f to 0.32f,
            0.68f to 0.78f,
            0.32f to 0.12f)
        .forEachIndexed { index, (fx, fy) ->
            if (index % 2 == 0) {
                drawCircle(color = deco, radius = w * 0.008f, center = Offset(w * fx, h * fy))
            } else {
                // On a 1000px-wide canvas, the anchor's half-height is 18px, against an 8px circle
                // radius.
                drawAnchorMark(deco, Offset(w * fx, h * fy), w * 0.018f)
            }
        }
}

/** A tiny ship-anchor glyph (shaft + stock + flukes) for the backdrop decoration. */
private fun DrawScope.drawAnchorMark(color: Color, center: Offset, size: Float) {
    // Stroke scales with the mark, so size 10 gives 2.2px lines.
    val stroke = size * 0.22f
    drawLine(
        color,
        Offset(center.x, center.y - size),
        Offset(center.x, center.y + size * 0.55f),
        strokeWidth = stroke)
    drawLine(
        color,
        Offset(center.x - size * 0.45f, center.y - size * 0.15f),
        Offset(center.x + size * 0.45f, center.y - size * 0.15f),
        strokeWidth = stroke)
    // Angles run clockwise in degrees from 3 o'clock, so 20° to 160° traces the lower curve of the
    // oval as the flukes.
    drawArc(
        color,
        startAngle = 20f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(center.x - size, center.y - size * 0.15f),
        size = Size(size * 2f, size * 1.5f),
        style = Stroke(width = stroke))
}
