/*
 * Builds a fixed set of procedural triangle meshes, each sized to fit a box about one unit across
 * and keyed by a string id, with per-vertex positions, normals, texture coordinates and a flat
 * index list. Each builder fills four parallel mutable lists. The helpers cubeFace, cylinderCap
 * and bubbleSkin append to those same lists and offset their indices by the current
 * positions.size, so the order of helper calls decides which index range each part occupies.
 * mesh() then derives axis-aligned bounds and wraps the lists with one primitive covering every
 * index. meshes() runs all nine builders on each call.
 */
package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.sin

object GpuMeshLibrary {
    /**
     * These ids are passed to mesh() and become the keys of meshes(); associateBy keeps the last
     * entry for a repeated key, so two builders sharing an id would leave only the later mesh in
     * the map.
     */
    const val Cube = "primitive/cube"
    const val Cylinder = "primitive/cylinder"
    const val Octahedron = "primitive/octahedron"
    const val Sphere = "primitive/sphere"
    const val Cone = "primitive/cone"
    const val Quad = "primitive/quad"
    const val Torus = "primitive/torus"
    const val Billboard = "primitive/billboard"
    const val Bubble = "primitive/bubble"
    /**
     * Every mesh's single primitive gets this material id in mesh().
     */
    const val DefaultMaterial = "dynamic/default"

    /**
     * A fresh set of meshes is built on every call, so callers that need them repeatedly should
     * keep the returned map.
     */
    fun meshes(): Map<String, IndexedMesh> = listOf(
        cube(),
        cylinder(),
        octahedron(),
        sphere(),
        cone(),
        quad(),
        torus(),
        billboard(),
        bubble(),
    ).associateBy { it.id }

    /**
     * Each of the six faces gets its own four vertices so every face keeps a flat normal: 24
     * vertices and 36 indices in total, with corners at ±0.5 giving side length 1.
     */
    private fun cube(): IndexedMesh {
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val texCoords = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        // Corners run a, b, c, d counter-clockwise when seen from the normal's side; for this +Z
        // face, (b−a)×(c−a) = (1,0,0)×(1,1,0) = (0,0,1), which matches the 0,1,2 / 0,2,3 triangles
        // cubeFace emits.
        cubeFace(positions, texCoords, indices, normals, Vec3(-0.5f, -0.5f, 0.5f), Vec3(0.5f, -0.5f, 0.5f), Vec3(0.5f, 0.5f, 0.5f), Vec3(-0.5f, 0.5f, 0.5f), Vec3(0f, 0f, 1f))
        cubeFace(positions, texCoords, indices, normals, Vec3(0.5f, -0.5f, -0.5f), Vec3(-0.5f, -0.5f, -0.5f), Vec3(-0.5f, 0.5f, -0.5f), Vec3(0.5f, 0.5f, -0.5f), Vec3(0f, 0f, -1f))
        cubeFace(positions, texCoords, indices, normals, Vec3(-0.5f, 0.5f, 0.5f), Vec3(0.5f, 0.5f, 0.5f), Vec3(0.5f, 0.5f, -0.5f), Vec3(-0.5f, 0.5f, -0.5f), Vec3(0f, 1f, 0f))
        cubeFace(positions, texCoords, indices, normals, Vec3(-0.5f, -0.5f, -0.5f), Vec3(0.5f, -0.5f, -0.5f), Vec3(0.5f, -0.5f, 0.5f), Vec3(-0.5f, -0.5f, 0.5f), Vec3(0f, -1f, 0f))
        cubeFace(positions, texCoords, indices, normals, Vec3(0.5f, -0.5f, 0.5f), Vec3(0.5f, -0.5f, -0.5f), Vec3(0.5f, 0.5f, -0.5f), Vec3(0.5f, 0.5f, 0.5f), Vec3(1f, 0f, 0f))
        cubeFace(positions, texCoords, indices, normals, Vec3(-0.5f, -0.5f, -0.5f), Vec3(-0.5f, -0.5f, 0.5f), Vec3(-0.5f, 0.5f, 0.5f), Vec3(-0.5f, 0.5f, -0.5f), Vec3(-1f, 0f, 0f))
        return mesh(Cube, positions, normals, texCoords, indices)
    }

    /**
     * The axis runs along X from −0.5 to 0.5 with radius 0.5; with 12 sides that gives 12·4 side
     * vertices plus 2·13 cap vertices = 74, and 72 side indices plus 72 cap indices = 144.
     */
    private fun cylinder(sides: Int = 12): IndexedMesh {
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val texCoords = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        for (side in 0 until sides) {
            // The side spans angles a0 to a1; for the last side a1 is 2π, which lands on the same
            // point as side 0's a0, so the ring closes without an extra step.
            val a0 = TWO_PI * side / sides
            val a1 = TWO_PI * (side + 1) / sides
            val start = positions.size
            // The side normal has no X part because the surface is parallel to the axis; positions
            // are these normals scaled by the 0.5 radius.
            val n0 = Vec3(0f, cos(a0), sin(a0))
            val n1 = Vec3(0f, cos(a1), sin(a1))
            positions += Vec3(-0.5f, n0.y * 0.5f, n0.z * 0.5f)
            positions += Vec3(0.5f, n0.y * 0.5f, n0.z * 0.5f)
            positions += Vec3(0.5f, n1.y * 0.5f, n1.z * 0.5f)
            positions += Vec3(-0.5f, n1.y * 0.5f, n1.z * 0.5f)
            normals += listOf(n0, n0, n1, n1)
            texCoords += listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
            // For side 0 the first triangle's edge cross product (p2−p0)×(p1−p0) comes out as (0,
            // sin a1·0.5, positive), pointing along +Y like n0.
            indices += start + 0
            indices += start + 2
            indices += start + 1
            indices += start + 0
            indices += start + 3
            indices += start + 2
        }
        // reverse flips the fan winding so this cap's triangles match its −X normal, while the +X
        // cap keeps the plain order.
        cylinderCap(positions, normals, texCoords, sides, indices, x = -0.5f, normal = Vec3(-1f, 0f, 0f), reverse = true)
        cylinderCap(positions, normals, texCoords, sides, indices, x = 0.5f, normal = Vec3(1f, 0f, 0f), reverse = false)
        return mesh(Cylinder, positions, normals, texCoords, indices)
    }

    /**
     * Six tips sit at ±0.5 on each axis; every one of the eight faces gets its own three vertices
     * so its normal stays flat, for 24 vertices and 24 indices.
     */
    private fun octahedron(): IndexedMesh {
        val points = listOf(
            Vec3(0f, 0.5f, 0f),
            Vec3(0f, -0.5f, 0f),
            Vec3(0.5f, 0f, 0f),
            Vec3(0f, 0f, 0.5f),
            Vec3(-0.5f, 0f, 0f),
            Vec3(0f, 0f, -0.5f),
        )
        val faces = listOf(
            0, 3, 2, 0, 4, 3, 0, 5, 4, 0, 2, 5,
            1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 2,
        )
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val uvs = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        faces.chunked(3).forEach { face ->
            val a = points[face[0]]
            val b = points[face[1]]
            val c = points[face[2]]
            // For the first face, a=(0,0.5,0), b=(0,0,0.5), c=(0.5,0,0) give (b−a)×(c−a) =
            // (0.25,0.25,0.25), which normalizes to about (0.577,0.577,0.577), pointing away from
            // the centre.
            val normal = (b - a).cross(c - a).normalized()
            val start = positions.size
            positions += listOf(a, b, c)
            normals += listOf(normal, normal, normal)
            // Every face gets the same UV triangle, so a texture repeats once per face.
            uvs += listOf(Vec2f(0.5f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
            indices += start + 0
            indices += start + 1
            indices += start + 2
        }
        return mesh(Octahedron, positions, normals, uvs, indices)
    }

    /**
     * phi runs from 0 at the +Y pole to π at −Y. Both loops are inclusive, so the seam column at
     * sector = sectors repeats sector 0's position with u = 1; the defaults give 13·19 = 247
     * vertices and 12·18·6 = 1296 indices.
     */
    private fun sphere(sectors: Int = 18, stacks: Int = 12): IndexedMesh {
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val uvs = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        for (stack in 0..stacks) {
            val phi = PI_F * stack / stacks
            for (sector in 0..sectors) {
                val theta = TWO_PI * sector / sectors
                // The normal is a unit vector, and halving it gives the 0.5 radius.
                val normal = Vec3(sin(phi) * cos(theta), cos(phi), sin(phi) * sin(theta))
                positions += Vec3(normal.x * 0.5f, normal.y * 0.5f, normal.z * 0.5f)
                normals += normal
                uvs += Vec2f(sector.toFloat() / sectors.toFloat(), stack.toFloat() / stacks.toFloat())
            }
        }
        // The stride is sectors + 1 because of the duplicated seam column; b is the same sector
        // one stack further down.
        val stride = sectors + 1
        for (stack in 0 until stacks) {
            for (sector in 0 until sectors) {
                val a = stack * stride + sector
                val b = a + stride
                indices += listOf(a, b, a + 1, a + 1, b, b + 1)
            }
        }
        return mesh(Sphere, positions, normals, uvs, indices)
    }

    /**
     * The apex is at y 0.5 and the base circle has radius 0.5 at y −0.5. Each side triangle owns
     * its three vertices, so the side is faceted with one normal per sector.
     */
    private fun cone(sectors: Int = 16): IndexedMesh {
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val uvs = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        val apex = Vec3(0f, 0.5f, 0f)
        for (sector in 0 until sectors) {
            val a0 = TWO_PI * sector / sectors
            val a1 = TWO_PI * (sector + 1) / sectors
            val p0 = Vec3(cos(a0) * 0.5f, -0.5f, sin(a0) * 0.5f)
            val p1 = Vec3(cos(a1) * 0.5f, -0.5f, sin(a1) * 0.5f)
            // For sector 0 with 16 sectors, this cross product is about (0.191, 0.096, 0.038)
            // before normalizing: it points outward along +X and tilts up toward the apex.
            val normal = (p1 - apex).cross(p0 - apex).normalized()
            val start = positions.size
            positions += listOf(apex, p0, p1)
            normals += listOf(normal, normal, normal)
            uvs += listOf(Vec2f(0.5f, 0f), Vec2f(0f, 1f), Vec2f(1f, 1f))
            indices += listOf(start, start + 1, start + 2)
        }
        val center = positions.size
        positions += Vec3(0f, -0.5f, 0f)
        normals += Vec3(0f, -1f, 0f)
        uvs += Vec2f(0.5f, 0.5f)
        // The inclusive range adds sectors + 1 rim vertices, with the last one repeating the
        // first, so the fan below can reach center + 1 + sector + 1 without wrapping.
        for (sector in 0..sectors) {
            val angle = TWO_PI * sector / sectors
            positions += Vec3(cos(angle) * 0.5f, -0.5f, sin(angle) * 0.5f)
            normals += Vec3(0f, -1f, 0f)
            uvs += Vec2f(cos(angle) * 0.5f + 0.5f, sin(angle) * 0.5f + 0.5f)
        }
        for (sector in 0 until sectors) {
            indices += listOf(center, center + 1 + sector + 1, center + 1 + sector)
        }
        return mesh(Cone, positions, normals, uvs, indices)
    }

    /** Flat quad on the XZ plane, facing up, centred at origin, side 1. */
    private fun quad(): IndexedMesh {
        val positions = listOf(
            Vec3(-0.5f, 0f, -0.5f),
            Vec3(0.5f, 0f, -0.5f),
            Vec3(0.5f, 0f, 0.5f),
            Vec3(-0.5f, 0f, 0.5f),
        )
        // The corner at x −0.5, z −0.5 gets UV (0,0), and the indices split the square along its
        // diagonal from that corner to (0.5, 0, 0.5).
        val normals = List(4) { Vec3(0f, 1f, 0f) }
        val uvs = listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
        val indices = listOf(0, 1, 2, 0, 2, 3)
        return mesh(Quad, positions, normals, uvs, indices)
    }

    /** Unit donut: the major circle sits on the XZ plane and the hole faces up / down. */
    private fun torus(majorSegments: Int = 28, minorSegments: Int = 8): IndexedMesh {
        val majorR = 0.5f
        // With these radii the bounds from mesh() are x and z in [−0.542, 0.542] and y in [−0.042,
        // 0.042].
        val minorR = 0.042f
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val uvs = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        for (i in 0..majorSegments) {
            val u = TWO_PI * i / majorSegments
            val cu = cos(u)
            val su = sin(u)
            for (j in 0..minorSegments) {
                val v = TWO_PI * j / minorSegments
                val cv = cos(v)
                val sv = sin(v)
                // The normal is the unit direction from the tube's centre circle to the vertex, so
                // it does not depend on either radius.
                val normal = Vec3(cu * cv, sv, su * cv)
                positions += Vec3(cu * (majorR + minorR * cv), minorR * sv, su * (majorR + minorR * cv))
                normals += normal
                uvs += Vec2f(i.toFloat() / majorSegments, j.toFloat() / minorSegments)
            }
        }
        // Both rings repeat their first column, giving 29·9 = 261 vertices and 28·8·6 = 1344
        // indices with the defaults.
        val stride = minorSegments + 1
        for (i in 0 until majorSegments) {
            for (j in 0 until minorSegments) {
                val a = i * stride + j
                val b = a + stride
                indices += listOf(a, b, a + 1, a + 1, b, b + 1)
            }
        }
        return mesh(Torus, positions, normals, uvs, indices)
    }

    /** Single upright plane facing +Z, side 1. */
    private fun billboard(): IndexedMesh {
        val positions = listOf(
            Vec3(-0.5f, -0.5f, 0f),
            Vec3(0.5f, -0.5f, 0f),
            Vec3(0.5f, 0.5f, 0f),
            Vec3(-0.5f, 0.5f, 0f),
        )
        val normals = List(4) { Vec3(0f, 0f, 1f) }
        // Here v is 1 along the bottom edge and 0 along the top, the reverse of the quad and cube
        // faces.
        val uvs = listOf(Vec2f(0f, 1f), Vec2f(1f, 1f), Vec2f(1f, 0f), Vec2f(0f, 0f))
        val indices = listOf(0, 1, 2, 0, 2, 3)
        return mesh(Billboard, positions, normals, uvs, indices)
    }

    /**
     * Double-sided sphere: an outer shell plus a slightly smaller inward-facing inner shell,
     * so the mesh is visible from outside and from within.
     */
    private fun bubble(sectors: Int = 20, stacks: Int = 14): IndexedMesh {
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val uvs = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        bubbleSkin(positions, stacks, sectors, normals, uvs, indices, radius = 0.5f, inward = false)
        bubbleSkin(positions, stacks, sectors, normals, uvs, indices, radius = 0.47f, inward = true)
        return mesh(Bubble, positions, normals, uvs, indices)
    }

    private fun bubbleSkin(
        positions: MutableList<Vec3>,
        stacks: Int,
        sectors: Int,
        normals: MutableList<Vec3>,
        uvs: MutableList<Vec2f>,
        indices: MutableList<Int>,
        radius: Float,
        inward: Boolean,
    ) {
        // Indices are offset by start so the inner skin, built second, points past the outer
        // skin's 315 vertices.
        val start = positions.size
        for (stack in 0..stacks) {
            val phi = PI_F * stack / stacks
            for (sector in 0..sectors) {
                val theta = TWO_PI * sector / sectors
                val n = Vec3(sin(phi) * cos(theta), cos(phi), sin(phi) * sin(theta))
                positions += n * radius
                normals += if (inward) -n else n
                uvs += Vec2f(sector.toFloat() / sectors.toFloat(), stack.toFloat() / stacks.toFloat())
            }
        }
        val stride = sectors + 1
        for (stack in 0 until stacks) {
            for (sector in 0 until sectors) {
                val a = start + stack * stride + sector
                val b = a + stride
                if (inward) {
                    // Swapping b and a+1 in each triangle reverses the winding relative to the
                    // outer skin, in step with the negated normals.
                    indices += listOf(a, a + 1, b, a + 1, b + 1, b)
                } else {
                    indices += listOf(a, b, a + 1, a + 1, b, b + 1)
                }
            }
        }
    }

    private fun cubeFace(
        positions: MutableList<Vec3>,
        uvs: MutableList<Vec2f>,
        indices: MutableList<Int>,
        normals: MutableList<Vec3>,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        normal: Vec3,
    ) {
        // All four corners share the one normal, and the indices are offset by start so that later
        // faces refer to their own vertices.
        val start = positions.size
        positions += listOf(a, b, c, d)
        normals += listOf(normal, normal, normal, normal)
        uvs += listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
        indices += start + 0
        indices += start + 1
        indices += start + 2
        indices += start + 0
        indices += start + 2
        indices += start + 3
    }

    private fun cylinderCap(
        positions: MutableList<Vec3>,
        normals: MutableList<Vec3>,
        texCoords: MutableList<Vec2f>,
        sides: Int,
        indices: MutableList<Int>,
        x: Float,
        normal: Vec3,
        reverse: Boolean,
    ) {
        // The cap adds a centre vertex plus its own rim vertices instead of reusing the side
        // vertices, because the cap needs the flat axial normal.
        val center = positions.size
        positions += Vec3(x, 0f, 0f)
        normals += normal
        texCoords += Vec2f(0.5f, 0.5f)
        for (side in 0 until sides) {
            val angle = TWO_PI * side / sides
            positions += Vec3(x, cos(angle) * 0.5f, sin(angle) * 0.5f)
            normals += normal
            texCoords += Vec2f(cos(angle) * 0.5f + 0.5f, sin(angle) * 0.5f + 0.5f)
        }
        for (side in 0 until sides) {
            val a = center + 1 + side
            // The modulo closes the fan: with 12 sides, side 11 pairs rim vertex 12 with rim
            // vertex 1.
            val b = center + 1 + ((side + 1) % sides)
            if (reverse) {
                indices += listOf(center, b, a)
            } else {
                indices += listOf(center, a, b)
            }
        }
    }

    private fun mesh(
        id: String,
        positions: List<Vec3>,
        normals: List<Vec3>,
        texCoords: List<Vec2f>,
        indices: List<Int>,
    ): IndexedMesh {
        // Each axis is scanned separately; minOf and maxOf throw on an empty list, which cannot
        // happen here because every builder adds vertices. For the cube this yields
        // (−0.5,−0.5,−0.5) to (0.5,0.5,0.5).
        val min = Vec3(positions.minOf { it.x }, positions.minOf { it.y }, positions.minOf { it.z })
        val max = Vec3(positions.maxOf { it.x }, positions.maxOf { it.y }, positions.maxOf { it.z })
        // toList() copies each list, so the mutable lists from the builder are not shared with the
        // returned mesh.
        return IndexedMesh(
            id = id,
            positions = positions.toList(),
            normals = normals.toList(),
            texCoords = texCoords.toList(),
            indices = indices.toList(),
            primitives = listOf(MeshPrimitive(0, indices.size, DefaultMaterial)),
            bounds = Bounds3(min, max),
        )
    }

    /**
     * The constants are Float, so expressions like TWO_PI * side / sides stay Float and use the
     * Float overloads of sin and cos.
     */
    private const val TWO_PI = 6.2831855f
    private const val PI_F = 3.1415927f
}
