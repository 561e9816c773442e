package io.rennetec.render

import androidx.compose.ui.graphics.Color

import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterShaping

/**
 * A world-space quad: four corners, a fill [color], a [water] shaping mode (`None` by default),
 * and optional per-vertex [uv] coordinates and [fade] values.
 */
internal data class WorldQuad(
    val a: Vec3,
    val b: Vec3,
    val c: Vec3,
    val d: Vec3,
    val color: Color,
    val water: WaterShaping = WaterShaping.None,
    val uv: List<Vec2f>? = null,
    val fade: List<Float>? = null,
    /** Quad centroid, by default the average of the four corners. */
    val centroid: Vec3 = Vec3(
        (a.x + b.x + c.x + d.x) * 0.25f,
        (a.y + b.y + c.y + d.y) * 0.25f,
        (a.z + b.z + c.z + d.z) * 0.25f,
    ),
)
