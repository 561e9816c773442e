/*
 * Pairs a minimum and a maximum corner vector to bound a 3D region.
 */
package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3

data class Bounds3(val minimum: Vec3, val maximum: Vec3)
