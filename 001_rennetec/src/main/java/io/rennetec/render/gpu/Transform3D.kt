/*
 * Holds one object's placement and turns it into a model matrix: matrix() scales a point, then
 * rotates it, then offsets it by position, so the scale never stretches the translation.
 */
package io.rennetec.render.gpu

import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Position, Euler rotation in radians (x roll, y yaw, z pitch) and per-axis scale, applied as
 * translate · rotate · scale.
 */
data class Transform3D(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Vec3 = Vec3.ZERO,
    val scale: Vec3 = Vec3(1f, 1f, 1f),
) {
    /** translate · rotateY(yaw) · rotateZ(pitch) · rotateX(roll) · scale, column-major. */
    fun matrix(): Mat4 {
        // Destructuring takes the components in x, y, z order, which is what binds roll, yaw and
        // pitch here.
        val (roll, yaw, pitch) = rotation
        val cx = cos(roll); val sx = sin(roll)
        val cy = cos(yaw); val sy = sin(yaw)
        val cz = cos(pitch); val sz = sin(pitch)
        // Columns of Ry·Rz·Rx.
        val r00 = cy * cz; val r10 = sz; val r20 = -sy * cz
        // With all three angles zero, every cosine is 1 and every sine is 0, so r00, r11 and r22
        // are 1 and the rest are 0, which gives the identity rotation.
        val r01 = -cy * sz * cx + sy * sx; val r11 = cz * cx; val r21 = sy * sz * cx + cy * sx
        val r02 = cy * sz * sx + sy * cx; val r12 = -cz * sx; val r22 = -sy * sz * sx + cy * cx
        val s = scale
        val p = position
        // Each rotation column is multiplied by its own axis scale. The fourth column carries the
        // position unscaled.
        return Mat4(floatArrayOf(
            r00 * s.x, r10 * s.x, r20 * s.x, 0f,
            r01 * s.y, r11 * s.y, r21 * s.y, 0f,
            r02 * s.z, r12 * s.z, r22 * s.z, 0f,
            p.x, p.y, p.z, 1f,
        ))
    }
}
