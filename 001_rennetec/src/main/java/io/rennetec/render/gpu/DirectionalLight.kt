/*
 * Holds one directional light's direction, color, intensity and shadow casting.
 */
package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3

public data class DirectionalLight(
    val direction: Vec3,
    val color: PackedColor = PackedColor.White,
    val intensity: Float = 2.5f,
    val castsShadow: Boolean = true,
)
