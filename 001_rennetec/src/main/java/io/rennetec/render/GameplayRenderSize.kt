package io.rennetec.render

import kotlin.math.sqrt

/** Scales the native size down so the long edge stays within 1920 and the area within 1920x1080 pixels. */
fun gameplayRenderSize(nativeWidth: Double, nativeHeight: Double): RenderSize {
    // Non-finite, zero or negative sizes fall back to a 1x1 target instead of dividing by zero.
    if (!nativeWidth.isFinite() || !nativeHeight.isFinite() || nativeWidth <= 0.0 || nativeHeight <= 0.0) {
        return RenderSize(1, 1)
    }
    val longestEdgeScale = 1920.0 / maxOf(nativeWidth, nativeHeight)
    // 2,073,600 is 1920x1080; for 3840x2160 both scales give 0.5, so 1920x1080.
    val pixelBudgetScale = sqrt(2_073_600.0 / (nativeWidth * nativeHeight))
    // Capping at 1.0 means small surfaces are never upscaled.
    val scale = minOf(1.0, longestEdgeScale, pixelBudgetScale)
    return RenderSize(
        width = (nativeWidth * scale).toInt().coerceAtLeast(1),
        height = (nativeHeight * scale).toInt().coerceAtLeast(1),
    )
}
