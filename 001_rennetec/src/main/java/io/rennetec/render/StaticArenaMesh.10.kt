package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterShaping
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class StaticArenaMesh {
    private var shaping: WaterShaping = WaterShaping.None

    /** Default water plane cell size for the current shaping. */
    private fun defaultPlaneCell(): Float = when (shaping) {
        WaterShaping.Vortex -> 120f
        WaterShaping.OpenSea -> 260f
        WaterShaping.Lagoon, WaterShaping.LagoonDressing -> 120f
        WaterShaping.None -> 220f
    }

    /** A faceted rock: side quads run from a ring below the water line up to a raised shoulder ring,
     *  and a fan of triangles closes the top at an offset crown. */
    private fun addFacetedCoastalRock(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radiusX: Float,
        radiusZ: Float,
        height: Float,
        shadow: Color,
        face: Color,
        cap: Color,
        seed: Int,
    ) {
        val sides = 9
        val profile = floatArrayOf(0.91f, 1.08f, 0.96f, 1.13f, 0.89f, 1.04f, 0.94f, 1.10f, 0.88f)
        val shoulderProfile = floatArrayOf(0.62f, 0.49f, 0.68f, 0.54f, 0.72f, 0.46f, 0.64f, 0.52f, 0.70f)
        val crestProfile = floatArrayOf(0.70f, 0.91f, 0.77f, 0.96f, 0.73f, 0.86f, 0.67f, 0.89f, 0.75f)
        // floorMod keeps the twist in -3..3 steps of 0.075 rad even for negative seeds, e.g. seed
        // 10 gives (3 - 3) * 0.075 = 0.
        val twist = (Math.floorMod(seed, 7) - 3) * 0.075f
        // Kotlin's % keeps the sign of the seed, so seed -3 counts as odd here and -3 % 3 == 0
        // still picks the 0.07 branch.
        val skewX = radiusX * if (seed % 2 == 0) 0.09f else -0.08f
        val skewZ = radiusZ * if (seed % 3 == 0) 0.07f else -0.05f
        val lower = List(sides) { side ->
            val angle = -PI.toFloat() / 2f + side * 2f * PI.toFloat() / sides + twist
            val scale = profile[Math.floorMod(side + seed, profile.size)]
            // The lower ring sits at y = -28, below the water line, so the rock has no visible
            // bottom edge.
            Vec3(cx + cos(angle) * radiusX * scale, -28f, cz + sin(angle) * radiusZ * scale)
        }
        val shoulder = List(sides) { side ->
            val angle = -PI.toFloat() / 2f + side * 2f * PI.toFloat() / sides + twist
            // Doubling the seed offsets the shoulder lookup from the lower ring, so wide base
            // points need not line up with wide shoulder points.
            val scale = shoulderProfile[Math.floorMod(side + seed * 2, shoulderProfile.size)]
            val rise = height * crestProfile[Math.floorMod(side + seed, crestProfile.size)]
            Vec3(cx + skewX + cos(angle) * radiusX * scale, rise, cz + skewZ + sin(angle) * radiusZ * scale)
        }
        for (side in lower.indices) {
            val next = (side + 1) % sides
            val color = when (side % 3) {
                0 -> face
                1 -> shadow
                else -> face.lighten(0.07f)
            }
            // Vertices go next, side, then up, the same winding addPrism and addDome use for their
            // side faces.
            quads += WorldQuad(lower[next], lower[side], shoulder[side], shoulder[next], color)
        }
        // The crown is pushed a little further along the shoulder skew, so the top leans the same
        // way as the rock.
        val hole = Vec3(cx + skewX * 1.25f, height * 0.84f, cz + skewZ * 1.20f)
        for (side in shoulder.indices) {
            val next = (side + 1) % sides
            quads.triangle(hole, shoulder[side], shoulder[next], if (side % 2 == 0) cap else cap.darken(0.07f))
        }
    }

    private fun addRingFlat(quads: MutableList<WorldQuad>, cx: Float, cz: Float, innerRadius: Float, outerRadius: Float, y: Float, color: Color) {
        val sides = 18
        for (side in 0 until sides) {
            val a0 = side * 2f * PI.toFloat() / sides
            val a1 = (side + 1) * 2f * PI.toFloat() / sides
            quads += WorldQuad(
                Vec3(cx + cos(a0) * innerRadius, y, cz + sin(a0) * innerRadius),
                Vec3(cx + cos(a1) * innerRadius, y, cz + sin(a1) * innerRadius),
                Vec3(cx + cos(a1) * outerRadius, y, cz + sin(a1) * outerRadius),
                Vec3(cx + cos(a0) * outerRadius, y, cz + sin(a0) * outerRadius),
                color
            )
        }
    }

    private fun addEllipse(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radiusX: Float,
        radiusZ: Float,
        y: Float,
        color: Color,
        sides: Int = 6,
        turn: Float = 0f,
    ) = addPolygonTop(quads, ellipseRing(cx, cz, radiusX, radiusZ, y, sides, turn), y, color)

    private fun roundedRectRing(x0: Float, x1: Float, z0: Float, z1: Float, y: Float, corner: Float): List<Vec3> {
        // The corner is capped at 32% of the shorter side so the two cuts on one edge never
        // overlap, e.g. a 100 by 50 rect caps r at 16.
        val r = corner.coerceAtMost(minOf(x1 - x0, z1 - z0) * 0.32f)
        return listOf(
            Vec3(x0 + r, y, z0), Vec3(x1 - r, y, z0),
            Vec3(x1, y, z0 + r), Vec3(x1, y, z1 - r),
            Vec3(x1 - r, y, z1), Vec3(x0 + r, y, z1),
            Vec3(x0, y, z1 - r), Vec3(x0, y, z0 + r),
        )
    }

    /**
     * Turn rotates each point about the centre after the X/Z radii are applied, so an ellipse can
     * lie at any heading.
     */
    private fun ellipseRing(cx: Float, cz: Float, radiusX: Float, radiusZ: Float, y: Float, sides: Int, turn: Float): List<Vec3> =
        List(sides) { side ->
            val angle = side * 2f * PI.toFloat() / sides
            val localX = cos(angle) * radiusX
            val localZ = sin(angle) * radiusZ
            Vec3(
                cx + localX * cos(turn) - localZ * sin(turn),
                y,
                cz + localX * sin(turn) + localZ * cos(turn),
            )
        }

    private fun addDisc(quads: MutableList<WorldQuad>, cx: Float, cz: Float, radius: Float, y: Float, color: Color) {
        val ring = List(14) { side ->
            val angle = side * 2f * PI.toFloat() / 14
            Vec3(cx + cos(angle) * radius, y, cz + sin(angle) * radius)
        }
        addPolygonTop(quads, ring, y, color)
    }

    private fun addPrism(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radius: Float,
        minY: Float,
        maxY: Float,
        side: Color,
        top: Color,
        sides: Int = 8,
    ) {
        val ring = List(sides) { index ->
            val angle = -PI.toFloat() / 2f + index * 2f * PI.toFloat() / sides
            Vec3(cx + cos(angle) * radius, 0f, cz + sin(angle) * radius)
        }
        for (index in ring.indices) {
            val next = (index + 1) % ring.size
            quads += WorldQuad(
                ring[next].atY(minY),
                ring[index].atY(minY),
                ring[index].atY(maxY),
                ring[next].atY(maxY),
                if (index % 2 == 0) side else side.darken(0.12f)
            )
        }
        // The top fan reuses the unrotated ring lifted to maxY, so its rim matches the upper edge
        // of the side quads.
        addPolygonTop(quads, ring.map { it.atY(maxY) }, maxY, top)
    }

    private fun addDome(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radius: Float,
        baseY: Float,
        height: Float,
        side: Color,
        sides: Int = 8,
    ) {
        val bands = 3
        // Three bands need four rings, 0..3; each band lightens by 0.07 so the top reads brighter
        // than the base.
        for (band in 0 until bands) {
            val lower = addDomeRing(bands, radius, baseY, height, sides, cx, cz, band)
            val upper = addDomeRing(bands, radius, baseY, height, sides, cx, cz, band + 1)
            val color = side.lighten(band * 0.07f)
            for (index in lower.indices) {
                val next = (index + 1) % lower.size
                quads += WorldQuad(
                    lower[next], lower[index], upper[index], upper[next],
                    if (index % 2 == 0) color else color.darken(0.10f)
                )
            }
        }
    }

    private fun addPolygonTop(quads: MutableList<WorldQuad>, points: List<Vec3>, y: Float, color: Color) {
        // The fan centre is the mean of the points, which lies inside only for convex rings such
        // as the ellipses and rounded rects built here.
        val center = polygonCenter(points, y)
        for (index in points.indices) {
            // Wrapping with % closes the fan from the last point back to the first; an empty list
            // emits nothing.
            val next = (index + 1) % points.size
            quads.triangle(center, points[index].atY(y), points[next].atY(y), color)
        }
    }

    private fun polygonCenter(points: List<Vec3>, y: Float): Vec3 =
        Vec3(
            points.sumOf { it.x.toDouble() }.toFloat() / points.size,
            y,
            points.sumOf { it.z.toDouble() }.toFloat() / points.size,
        )

    /** A flat polygon split into an inner fan and an outer skirt ring; [skirt] is the skirt's share
     *  of the distance from the centre to each point. */
    private fun addSoftPolygon(
        quads: MutableList<WorldQuad>,
        points: List<Vec3>,
        y: Float,
        color: Color,
        skirt: Float = 0.34f,
    ) {
        val center = polygonCenter(points, y)
        // With the default skirt of 0.34, each core point sits at 66% of the way from the centre
        // to its outer point.
        val core = points.map {
            Vec3(
                center.x + (it.x - center.x) * (1f - skirt),
                y,
                center.z + (it.z - center.z) * (1f - skirt),
            )
        }
        for (index in points.indices) {
            val next = (index + 1) % points.size
            // The triangle repeats core[next] as its fourth corner and is flagged with
            // SOLID_TRIANGLE, unlike the skirt quad below.
            quads += WorldQuad(center, core[index], core[next], core[next], color, solidGeometry = SOLID_TRIANGLE)
            quads += WorldQuad(
                core[index],
                points[index].atY(y),
                points[next].atY(y),
                core[next],
                color,
                solidGeometry = SKIRT_QUAD,
            )
        }
    }

    private fun addSoftEllipse(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radiusX: Float,
        radiusZ: Float,
        y: Float,
        color: Color,
        sides: Int = 12,
        turn: Float = 0f,
        skirt: Float = 0.34f,
    ) = addSoftPolygon(quads, ellipseRing(cx, cz, radiusX, radiusZ, y, sides, turn), y, color, skirt)

    private fun addBox(
        quads: MutableList<WorldQuad>,
        minX: Float,
        maxX: Float,
        minZ: Float,
        maxZ: Float,
        minY: Float,
        maxY: Float,
        color: Color,
        topColor: Color,
    ) {
        val points = listOf(
            Vec3(minX, minY, minZ), Vec3(maxX, minY, minZ),
            Vec3(maxX, minY, maxZ), Vec3(minX, minY, maxZ),
            Vec3(minX, maxY, minZ), Vec3(maxX, maxY, minZ),
            Vec3(maxX, maxY, maxZ), Vec3(minX, maxY, maxZ),
        )
        // Indices 0-3 are the bottom corners and 4-7 the top; the bottom face is never emitted.
        addBoxFace(quads, points, 4, 7, 6, 5, topColor)
        addBoxFace(quads, points, 0, 4, 5, 1, color)
        // Each side gets its own shade so adjacent faces of a box stay distinguishable.
        addBoxFace(quads, points, 1, 5, 6, 2, color.darken(0.12f))
        addBoxFace(quads, points, 2, 6, 7, 3, color.darken(0.22f))
        addBoxFace(quads, points, 3, 7, 4, 0, color.lighten(0.08f))
    }

    /**
     * Runs [build] with [kind] as the current shaping, then tags every quad it emitted with [kind].
     * A quad already tagged with another shaping inside the scope is rejected.
     */
    private fun MutableList<WorldQuad>.shapedAs(kind: WaterShaping, build: (MutableList<WorldQuad>) -> Unit) {
        // Only quads appended after this index belong to the scope; quads added earlier keep their
        // own tag.
        val start = size
        val previous = shaping
        shaping = kind
        build(this)
        // The previous shaping is restored before tagging, so nested scopes and later calls see
        // the outer value; an exception thrown by build skips this restore.
        shaping = previous
        for (index in start until size) {
            val quad = this[index]
            // Untagged quads take the scope's shaping; a quad already tagged with this same kind
            // passes, and any other kind stops the whole build with IllegalArgumentException.
            require(quad.water == WaterShaping.None || quad.water == kind) {
                "A ${quad.water} quad was emitted inside a $kind scope; build it outside instead"
            }
            this[index] = quad.copy(water = kind)
        }
    }

    private companion object {
        private val SOLID_TRIANGLE = emptyList<Float>()
        private val SKIRT_QUAD = emptyList<Float>()
    }
}
