/*
 * Provides minimal 4×4 matrix math for the renderer. The companion builds view (lookAt) and
 * projection (perspective) matrices, multiply chains them, and transform carries a point through
 * the result into homogeneous x, y, z, w. Every method writes a fresh FloatArray and leaves its
 * inputs unchanged.
 */
package io.rennetec.render.math

import kotlin.math.tan

/**
 * A 4×4 matrix in column-major order (element (row, col) at values[col * 4 + row]), with the GL
 * conventions: right-handed view space looking down −Z, clip z in −w..w.
 */
class Mat4(val values: FloatArray) {
    /**
     * For example, (row 1, col 3) reads values[13].
     */
    operator fun get(row: Int, col: Int): Float = values[col * 4 + row]

    /** this × other: [other] is applied first. */
    fun multiply(other: Mat4): Mat4 {
        val out = FloatArray(16)
        for (col in 0 until 4) for (row in 0 until 4) {
            var sum = 0f
            // This takes a row of this matrix times a column of other, so
            // projection.multiply(view) applies the view first.
            for (k in 0 until 4) sum += this[row, k] * other[k, col]
            out[col * 4 + row] = sum
        }
        return Mat4(out)
    }

    /** The point [v] (w = 1) in this matrix's space: x, y, z, w. */
    fun transform(v: Vec3): FloatArray = FloatArray(4) { row ->
        this[row, 0] * v.x + this[row, 1] * v.y + this[row, 2] * v.z + this[row, 3]
    }

    companion object {
        /** View matrix from [eye] towards [target] with +Y up. */
        fun lookAt(eye: Vec3, target: Vec3, up: Vec3 = Vec3.UP): Mat4 {
            val f = (target - eye).normalized()
            // If target − eye is parallel to up, the cross product is zero and s becomes ZERO.
            val s = f.cross(up).normalized()
            // u is recomputed from s and f, so the three camera axes are orthonormal even when up
            // is not perpendicular to f.
            val u = s.cross(f)
            // The rows are s, u and −f, so the camera looks down −Z. The last column moves the eye
            // to the origin.
            return Mat4(floatArrayOf(
                s.x, u.x, -f.x, 0f,
                s.y, u.y, -f.y, 0f,
                s.z, u.z, -f.z, 0f,
                -s.dot(eye), -u.dot(eye), f.dot(eye), 1f,
            ))
        }

        fun perspective(fovYDegrees: Float, aspect: Float, near: Float, far: Float): Mat4 {
            // f is cot(fovY/2): a 90° field gives tan(45°) = 1, so f = 1.
            val f = 1f / tan(Math.toRadians(fovYDegrees / 2.0).toFloat())
            val out = FloatArray(16)
            out[0] = f / aspect
            out[5] = f
            // These entries map view z = −near to clip −w and z = −far to +w. Setting out[11] = −1
            // copies −z into w for the perspective divide.
            out[10] = (far + near) / (near - far)
            out[11] = -1f
            out[14] = 2f * far * near / (near - far)
            return Mat4(out)
        }
    }
}
