package io.rennetec.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.runtime.State

private val MenuYellow = Color(0xFFFFD541)

private val MenuNavy = Color(0xFF0B7EC4)

private fun menuBackdropLambda0(canvas: DrawScope): Unit {
    canvas.drawMenuBackdrop()
}

private fun menuWordmarkLambda0(layer: GraphicsLayerScope): Unit {
    // Slight counter-clockwise tilt of the wordmark.
    layer.rotationZ = -2.2f
}

private fun menuHeroLambda0(canvas: DrawScope): Unit {
    val w = canvas.size.width
    val h = canvas.size.height
    val cx = w * 0.5f
    val cy = h * 0.72f

    // Every coordinate is a fraction of the canvas size around (cx, cy), so the drawing scales
    // with any size; on 200x100, cx=100, cy=72 and the hull starts at (40, 62).
    val hull = Path().apply {
        moveTo(cx - w * 0.30f, cy - h * 0.10f)
        lineTo(cx + w * 0.28f, cy - h * 0.16f)
        lineTo(cx + w * 0.22f, cy - h * 0.28f)
        lineTo(cx - w * 0.08f, cy - h * 0.30f)
        lineTo(cx - w * 0.26f, cy - h * 0.20f)
        close()
    }
    // Paint order sets the stacking: hull, then deck, then the three boxes on top.
    canvas.drawPath(hull, MenuNavy)

    val deck = Path().apply {
        moveTo(cx - w * 0.20f, cy - h * 0.16f)
        lineTo(cx + w * 0.18f, cy - h * 0.20f)
        lineTo(cx + w * 0.12f, cy - h * 0.32f)
        lineTo(cx - w * 0.04f, cy - h * 0.34f)
        close()
    }
    canvas.drawPath(deck, Color.White)

    // Width sets both radius axes, so corners stay circular when w and h differ.
    canvas.drawRoundRect(
        color = MenuYellow,
        topLeft = Offset(cx - w * 0.02f, cy - h * 0.38f),
        size = Size(w * 0.10f, h * 0.10f),
        cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
    )
    canvas.drawRoundRect(
        color = Color(0xFF243040),
        topLeft = Offset(cx + w * 0.02f, cy - h * 0.48f),
        size = Size(w * 0.16f, h * 0.16f),
        cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
    )
    // Drawn last, so it covers the box above where they overlap, from cx+0.14w to cx+0.18w.
    canvas.drawRoundRect(
        color = Color(0xFF1A222C),
        topLeft = Offset(cx + w * 0.14f, cy - h * 0.44f),
        size = Size(w * 0.16f, h * 0.05f),
        cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
    )
}

private fun menuDockTileLambda0(
    isYellow: Boolean,
    canvas: DrawScope,
): Unit {
    val w = canvas.size.width
    val h = canvas.size.height
    // Top sheen, brighter on the yellow tile.
    val tile = (if (isYellow) Color.White.copy(alpha = 0.38f) else Color.White.copy(alpha = 0.22f))
    // Inset 0.08w on each side keeps the sheen centred: for w=100 it spans x 8 to 92.
    canvas.drawRoundRect(
        color = tile,
        topLeft = Offset(w * 0.08f, h * 0.06f),
        size = Size(w * 0.84f, h * 0.18f),
        cornerRadius = CornerRadius(w * 0.10f, h * 0.10f),
    )
    // Thin full-height strip along the left edge.
    val stripeAlpha = 0.14f
    // The radius is half the strip width (0.04w of 0.08w), so the ends are fully rounded.
    canvas.drawRoundRect(
        color = Color.White.copy(alpha = stripeAlpha),
        topLeft = Offset.Zero,
        size = Size(w * 0.08f, h),
        cornerRadius = CornerRadius(w * 0.04f, w * 0.04f),
    )
}

private fun menuDockTileLambda1(pressed: State<Boolean>): Boolean {
    return pressed.value
}
