/*
 * Renders the part of the menu backdrop that lies behind the boat preview, so the preview's
 * background matches the menu around it. The class itself only carries the rectangle and the root
 * size; width and height repeat widthPx and heightPx.
 */
package io.rennetec.render.gl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import io.rennetec.ui.components.drawMenuBackdrop
import io.rennetec.ui.hud.HudBitmap

/**
 * Where the menu boat preview sits: its size in pixels and its top-left corner within a root
 * layout of [rootWidthPx]×[rootHeightPx].
 */
internal data class MenuPreviewLayout(
    val widthPx: Int,
    val heightPx: Int,
    val rootWidthPx: Int,
    val rootHeightPx: Int,
    val xPx: Float,
    val yPx: Float,
) {
    val width: Int get() = widthPx
    val height: Int get() = heightPx

    /** The menu backdrop painted at root size, cut to this rectangle, so the preview blends in. */
    fun bitmap(): HudBitmap {
        val image = ImageBitmap(widthPx, heightPx)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(image), Size(rootWidthPx.toFloat(), rootHeightPx.toFloat())) {
            // Drawing at root size, shifted by the corner, puts root point (xPx, yPx) on pixel (0,
            // 0), and everything else falls off the image. Density 1 makes one dp equal one pixel.
            translate(-xPx, -yPx) { drawMenuBackdrop() }
        }
        val argb = IntArray(widthPx * heightPx)
        image.readPixels(argb)
        return HudBitmap(widthPx, heightPx, argb)
    }
}
