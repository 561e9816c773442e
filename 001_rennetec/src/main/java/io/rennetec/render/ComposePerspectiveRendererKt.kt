package io.rennetec.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme

/** Falling snowflakes — only in the arctic theme, deterministic per frame time. */
private fun DrawScope.drawArcticSnowfall(t: Float) {
    if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Arctic) return
    val w = size.width
    val h = size.height
    val count = 160
    for (i in 0 until count) {
        // Int multiply wraps before widening to Long for the offset
        val s = i * 747796405 + 2891336453L
        val layer = i % 3
        val radius = when (layer) { 0 -> 3.4f; 1 -> 2.2f; else -> 1.3f }
        val fall = 64f + (s % 48)
        val sway = 16f + ((s ushr 6) % 28)
        val sx = ((s ushr 3) % 10000) / 10000f
        val sy = ((s ushr 13) % 10000) / 10000f
        // Wraps across a band 20 px wider than the canvas, shifted by 10, so flakes leave and
        // re-enter off-screen. Example: w=1000, sx=0.5, t=10, sway=20 gives (510+200)%1020-10 =
        // 700.
        val x = ((sx * (w + 20f)) + t * sway) % (w + 20f) - 10f
        val y = ((sy * (h + 24f)) + t * fall) % (h + 24f) - 12f
        val alpha = when (layer) { 0 -> 0.58f; 1 -> 0.34f; else -> 0.16f }
        drawCircle(Color.White.copy(alpha = alpha), radius, Offset(x, y))
    }
}

/** Blowing sand grains — only in the desert theme. */
private fun DrawScope.drawDesertSand(t: Float) {
    if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Desert) return
    val w = size.width
    val h = size.height
    val sand = Color(0xFFE8C878)
    val count = 110
    for (i in 0 until count) {
        // This is all Int, so s can be negative and s % 54 ranges from -53 to 53, giving drift
        // 35..141; the ushr terms stay non-negative.
        val s = i * 747796405 + 1664525
        val layer = i % 3
        // This local shadows DrawScope.size, which is why w and h are read before the loop.
        val size = when (layer) { 0 -> 2.8f; 1 -> 1.8f; else -> 1.1f }
        val drift = 88f + (s % 54)
        val fall = 8f + ((s ushr 8) % 12)
        val sx = ((s ushr 3) % 10000) / 10000f
        val sy = ((s ushr 13) % 10000) / 10000f
        val x = ((sx * (w + 28f)) + t * drift) % (w + 28f) - 14f
        val y = ((sy * (h + 16f)) + t * fall) % (h + 16f) - 8f
        val alpha = when (layer) { 0 -> 0.28f; 1 -> 0.16f; else -> 0.08f }
        drawOval(sand.copy(alpha = alpha), Offset(x, y), Size(size * 2.4f, size * 0.55f))
    }
}
