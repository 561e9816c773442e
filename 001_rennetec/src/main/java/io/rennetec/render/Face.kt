package io.rennetec.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Draw item; depthBand, layer and stableOrder give tie-breaks beyond depth.
 */
private data class Face(
    val points: List<Offset>,
    val depth: Float,
    val color: Color,
    val depthBand: Int,
    val layer: Int,
    val stableOrder: Int,
)
