package io.rennetec.render.gl

import io.rennetec.render.math.Vec3

/** One uploaded glTF mesh: the GPU buffers plus its primitive ranges. */
internal class GlMesh(
    val vertexArray: Int,
    val vertexBuffer: Int,
    val indexBuffer: Int,
    val primitives: List<GlPrimitive>,
    val boundsCenter: Vec3,
    val boundsRadius: Float,
)
