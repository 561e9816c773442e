package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3

/**
 * Position, Euler rotation in radians (x roll, y yaw, z pitch) and per-axis scale, applied as
 * translate · rotate · scale.
 */
data class Transform3D(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Vec3 = Vec3.ZERO,
    val scale: Vec3 = Vec3(1f, 1f, 1f),
)
