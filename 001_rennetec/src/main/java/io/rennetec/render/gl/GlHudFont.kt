/*
 * Builds a white glyph atlas for the HUD on first use and maps characters to texture coordinates
 * in it. draw places the printable ASCII codes 33 to 126 in a 16-column grid of 40 by 56 pixel
 * cells, and glyph derives the same cell positions as normalised UVs. Both use the index code
 * minus 32, so they must keep the same layout to stay in step.
 */
package io.rennetec.render.gl

import io.rennetec.ui.hud.HudBitmap
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * The GL HUD's bitmap font: printable ASCII drawn once, white on transparent, with the machine's
 * bold sans-serif into a grid of 5:7 cells. [GlSpriteBatch.drawText] tints and places the cells.
 */
internal object GlHudFont {
    /** One atlas cell; a [blank] glyph (space or a character the atlas lacks) only advances. */
    class Glyph(val blank: Boolean, val u0: Float, val v0: Float, val u1: Float, val v1: Float)

    private const val FIRST = 32
    private const val LAST = 126
    private const val COLUMNS = 16
    private const val CELL_WIDTH = 40
    private const val CELL_HEIGHT = 56
    /**
     * ROWS rounds up: (126 - 32 + 16) / 16 = 6 rows, which makes the atlas 640 by 336 pixels.
     */
    private val ROWS = (LAST - FIRST + COLUMNS) / COLUMNS
    private val BLANK = Glyph(true, 0f, 0f, 0f, 0f)

    /**
     * Drawn once, on first access; lazy's default mode synchronises that first draw.
     */
    val atlas: HudBitmap by lazy { draw() }

    /** Advance of 0.52 × [height] per character, as [GlSpriteBatch.drawText] lays text out. */
    fun measure(text: String, height: Float): Float = text.length * height * 0.52f

    fun glyph(c: Char): Glyph {
        val code = c.code
        // Space is index 0 and is excluded, along with anything outside 33..126, so these all
        // share the blank glyph.
        if (code !in FIRST + 1..LAST) return BLANK
        val index = code - FIRST
        val width = (COLUMNS * CELL_WIDTH).toFloat()
        val height = (ROWS * CELL_HEIGHT).toFloat()
        // For 'A' (code 65) the index is 33, which gives column 1 and row 2, so x = 40, y = 112,
        // u0 = 40 / 640 = 0.0625 and v0 = 112 / 336 ≈ 0.333.
        val x = index % COLUMNS * CELL_WIDTH
        val y = index / COLUMNS * CELL_HEIGHT
        return Glyph(false, x / width, y / height, (x + CELL_WIDTH) / width, (y + CELL_HEIGHT) / height)
    }

    private fun draw(): HudBitmap {
        val width = COLUMNS * CELL_WIDTH
        val height = ROWS * CELL_HEIGHT
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = java.awt.Color.WHITE
            // Sized so a capital fills about 78% of the cell height.
            val probe = Font(Font.SANS_SERIF, Font.BOLD, 100)
            val capHeight = probe.createGlyphVector(g.fontRenderContext, "H").visualBounds.height.toFloat()
            // A 100-point probe measures the cap height and the size scales linearly from it: if H
            // is 72 px tall, the size becomes 100 × 56 × 0.78 / 72 ≈ 60.7. coerceAtLeast(1f) keeps
            // the divisor from being zero.
            val font = probe.deriveFont(100f * CELL_HEIGHT * 0.78f / capHeight.coerceAtLeast(1f))
            g.font = font
            val metrics = g.fontMetrics
            for (code in FIRST + 1..LAST) {
                val index = code - FIRST
                val text = code.toChar().toString()
                val cellX = index % COLUMNS * CELL_WIDTH
                // The baseline sits at 89% of the cell height, leaving about 6 px of each 56 px
                // cell below it.
                val baseline = index / COLUMNS * CELL_HEIGHT + CELL_HEIGHT * 0.89f
                val advance = metrics.stringWidth(text).coerceAtLeast(1)
                // Wide glyphs (M, W) are squeezed into the cell; the others are centred in it.
                val squeeze = minOf(1f, CELL_WIDTH * 0.94f / advance)
                // The transform is saved and restored for each glyph, so one cell's translate and
                // scale never carry into the next.
                val saved = g.transform
                g.translate(cellX + (CELL_WIDTH - advance * squeeze) / 2.0, baseline.toDouble())
                g.scale(squeeze.toDouble(), 1.0)
                g.drawString(text, 0, 0)
                g.transform = saved
            }
        } finally {
            g.dispose()
        }
        // getRGB returns packed ARGB ints row by row, and HudBitmap receives them together with
        // the atlas size.
        return HudBitmap(width, height, image.getRGB(0, 0, width, height, null, 0, width))
    }
}
