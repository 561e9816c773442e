@file:JvmName("BoatKt")

package io.rennetec.boats

/**
 * Float form of pi, avoiding Double to Float conversions in float maths.
 */
private const val PI_F = 3.1415927f
