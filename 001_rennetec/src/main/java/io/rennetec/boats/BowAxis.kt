/*
 * Maps each of four horizontal axis directions to a yaw angle in radians, with PositiveX at zero.
 */
package io.rennetec.boats

import kotlin.math.PI

enum class BowAxis(val yawRadians: Float) {
    PositiveX(0f),
    /**
     * Half a turn, or pi radians, from PositiveX.
     */
    NegativeX(PI.toFloat()),
    PositiveZ((PI / 2.0).toFloat()),
    NegativeZ((-PI / 2.0).toFloat()),
}
