/*
 * A look-at camera pose with an up vector, a vertical field of view and clip planes.
 */
package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3

public data class GpuCamera(
    val eye: Vec3,
    val target: Vec3,
    val up: Vec3 = Vec3.UP,
    val verticalFovDegrees: Float,
    val nearPlane: Float,
    val farPlane: Float,
)
