package io.rennetec.render.gpu

/** A texture coordinate. */
data class Vec2f(val x: Float, val y: Float)
