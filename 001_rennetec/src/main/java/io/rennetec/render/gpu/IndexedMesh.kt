package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3

/**
 * Triangle lists over shared vertices: [indices] three a triangle, split into [primitives] that
 * each draw one material.
 */
data class IndexedMesh(
    val id: String,
    val positions: List<Vec3>,
    val normals: List<Vec3>,
    val texCoords: List<Vec2f>,
    val indices: List<Int>,
    val primitives: List<MeshPrimitive>,
    val bounds: Bounds3,
)
