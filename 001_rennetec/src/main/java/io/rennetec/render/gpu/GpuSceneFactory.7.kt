package io.rennetec.render.gpu

import io.rennetec.game.ArenaLayout
import io.rennetec.game.DepthChargeAim
import io.rennetec.render.StaticArenaMesh
import io.rennetec.render.WorldQuad
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterField
import io.rennetec.render.water.WaterShaping

class GpuSceneFactory {

    private fun MutableList<SceneInstance>.addGrenadeArcBead(
        id: String,
        sample: DepthChargeAim.Sample,
        renderTime: Float,
        alpha: Float,
    ) {
        // The bead sits at terrain height plus the animated water height plus the sample's
        // altitude, so it follows waves under the arc.
        val groundY = ArenaLayout.surfaceHeightAt(sample.position) + waterHeightAt(sample.position, renderTime)
        val transform = Transform3D(
            Vec3(sample.position.x, groundY + sample.altitude, sample.position.y),
            Vec3(0f, renderTime * 3f, 0f),
            Vec3(4.2f, 4.2f, 4.2f),
        )
        add(
            SceneInstance(
                id = id,
                kind = InstanceKind.Effect,
                model = "model/effect",
                transform = transform,
                previousTransform = transform,
                alpha = alpha,
                chemistry = mapOf("energy" to "dynamic/grenade-mark-ring"),
                animationSpeed = 0.55f,
            )
        )
    }

    private fun arenaMesh(mesh: StaticArenaMesh): IndexedMesh {
        // Grouping by colour, shade and vortex flag gives one primitive per surface key, and the
        // sort makes primitive order stable between runs instead of depending on quad order.
        val grouped = mesh.quads.groupBy { quad ->
            // Shaded variants of one colour are distinct materials.
            ArenaSurfaceKey(colorToArgb(quad.color), quad.water.shade, quad.water.isVortex)
        }.entries.sortedWith(compareBy({ it.key.water.name }, { it.key.color }, { it.key.vortex }))

        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val textureCoordinates = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        val primitives = mutableListOf<MeshPrimitive>()
        for ((key, quads) in grouped) {
            val firstIndex = indices.size
            for (quad in quads) {
                addQuad(quad, mesh.waterField, positions, normals, textureCoordinates, indices)
            }
            // Each primitive covers the contiguous index range its group appended; for example,
            // two quads give 12 indices starting at firstIndex.
            primitives += MeshPrimitive(firstIndex, indices.size - firstIndex, arenaMaterialId(key))
        }
        return IndexedMesh(
            assetId = "arena/beacon-bay",
            positions = positions,
            normals = normals,
            textureCoordinates = textureCoordinates,
            indices = indices,
            primitives = primitives,
            bounds = Bounds3(
                Vec3(
                    positions.minOf { it.x },
                    positions.minOf { it.y },
                    positions.minOf { it.z },
                ),
                Vec3(
                    positions.maxOf { it.x },
                    positions.maxOf { it.y },
                    positions.maxOf { it.z },
                ),
            ),
        )
    }

    private fun addQuad(
        quad: WorldQuad,
        waterField: WaterField,
        positions: MutableList<Vec3>,
        normals: MutableList<Vec3>,
        textureCoordinates: MutableList<Vec2f>,
        indices: MutableList<Int>,
    ) {
        // A quad whose c and d coincide (within 0.001 units) is treated as a triangle, so it emits
        // three vertices and one triangle instead of a degenerate second one.
        val triangle = quad.c.minus(quad.d).length() < 1e-3f
        val source = if (triangle) listOf(quad.a, quad.b, quad.c) else listOf(
            quad.a,
            quad.b,
            quad.c,
            quad.d,
        )
        val sourceTextureCoordinates = quad.uv
            ?.let { if (triangle) listOf(it[0], it[1], it[2]) else it }
        val sourceFade = quad.fade
            ?.let { if (triangle) listOf(it[0], it[1], it[2]) else it }
        // The face normal comes from edges a→b and a→c, so the order of a, b and c decides whether
        // the face points up or down.
        val first = source[1].minus(source[0])
        val second = source[2].minus(source[0])
        val sourceNormal = first.cross(second).normalized()

        // Faces whose normal points down get their winding reversed (and the
        // normal negated) so every arena face is wound to face upwards.
        val vertices = if (sourceNormal.y < -0.5f) {
            if (triangle) listOf(quad.a, quad.c, quad.b)
            else listOf(quad.a, quad.d, quad.c, quad.b)
        } else source
        // Authored coordinates and fades are permuted exactly as the vertices are, so each value
        // stays attached to the same corner after the winding flips.
        val authored = sourceTextureCoordinates?.let { coordinates ->
            if (sourceNormal.y < -0.5f) {
                if (triangle) listOf(coordinates[0], coordinates[2], coordinates[1])
                else listOf(coordinates[0], coordinates[3], coordinates[2], coordinates[1])
            } else coordinates
        }
        val alpha = sourceFade?.let { fade ->
            if (sourceNormal.y < -0.5f) {
                if (triangle) listOf(fade[0], fade[2], fade[1])
                else listOf(fade[0], fade[3], fade[2], fade[1])
            } else fade
        }
        val normal = if (sourceNormal.y < -0.5f) sourceNormal.unaryMinus() else sourceNormal
        val firstIndex = positions.size
        positions += vertices
        // Faces without a water fade share one normal; water faces store their
        // per-vertex fade in the normal's x component.
        val waterAlpha = waterFades(quad.water, alpha, vertices.size)
        // Non-vortex water faces with no authored fade get 1 in x for every vertex, so the x
        // component of their normals is never the geometric one.
        if (waterAlpha == null) repeat(vertices.size) { normals += normal } else for (value in waterAlpha) normals += Vec3(value, normal.y, normal.z)
        // Texture coordinates fall back in order: authored UVs, then water masks, then a default
        // layout, so every vertex always gets exactly one entry.
        textureCoordinates += authored
            ?: waterMasks(quad.water, vertices, waterField)
            ?: if (triangle) {
                listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(0.5f, 1f))
            } else listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
        if (triangle) {
            indices += listOf(firstIndex, firstIndex + 1, firstIndex + 2)
        } else {
            // Quads are split along the a–c diagonal into two triangles that share vertices
            // firstIndex and firstIndex + 2.
            indices += listOf(
                firstIndex,
                firstIndex + 1,
                firstIndex + 2,
                firstIndex,
                firstIndex + 2,
                firstIndex + 3,
            )
        }
    }

    /** Per-vertex water energy and depth sampled from the field, a full mask, or null for non-water faces. */
    private fun waterMasks(
        water: WaterShaping,
        vertices: List<Vec3>,
        waterField: WaterField,
    ): List<Vec2f>? {
        if (!water.isWater) return null
        // Shore-sampled water stores energy in u and depth in v, read from the field at each
        // vertex's x and z.
        return if (water.sampledFromShore) vertices.map { vertex ->
            Vec2f(
                waterField.energyAt(vertex.x, vertex.z),
                waterField.depthAt(vertex.x, vertex.z),
            )
        } else List(vertices.size) { Vec2f(1f, 1f) }
    }

    /** Per-vertex fade for non-vortex water (authored or fully opaque), or null. */
    private fun waterFades(
        water: WaterShaping,
        authored: List<Float>?,
        count: Int,
    ): List<Float>? {
        if (!water.isWater || water.isVortex) return null
        return authored ?: List(count) { 1f }
    }

}
