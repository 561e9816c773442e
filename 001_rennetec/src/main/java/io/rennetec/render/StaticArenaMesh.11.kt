package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.Ramp
import io.rennetec.game.Vector2
import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StaticArenaMesh(
    private val width: Float,
    private val height: Float,
    private val cell: Float,
    private val theme: ArenaTheme,
) {

    private val pitColor = Color(0xFF26231D)

    private fun plane(
        quads: MutableList<WorldQuad>,
        x0: Float,
        x1: Float,
        z0: Float,
        z1: Float,
        y: Float,
        color: Color,
        maxCell: Float = defaultPlaneCell(),
    ) {
        val spanX = x1 - x0
        val spanZ = z1 - z0
        // A plane that fits within maxCell on both axes is emitted as one true quad; only larger
        // planes are tessellated.
        if (spanX <= maxCell && spanZ <= maxCell) {
            quads += WorldQuad(Vec3(x0, y, z0), Vec3(x1, y, z0), Vec3(x1, y, z1), Vec3(x0, y, z1), color)
            return
        }

        // Spans are divided evenly rather than stepped by maxCell, so every sub-cell is no larger
        // than maxCell and the last one is not a thin sliver; for a span of 250 with maxCell 100
        // this gives three columns of about 83.3.
        val columns = ceil(spanX / maxCell).toInt().coerceAtLeast(1)
        val rows = ceil(spanZ / maxCell).toInt().coerceAtLeast(1)
        repeat(columns) { column ->
            val ax = x0 + spanX * column / columns
            val bx = x0 + spanX * (column + 1) / columns
            repeat(rows) { row ->
                val az = z0 + spanZ * row / rows
                val bz = z0 + spanZ * (row + 1) / rows
                val a = Vec3(ax, y, az)
                val b = Vec3(bx, y, az)
                val c = Vec3(bx, y, bz)
                val d = Vec3(ax, y, bz)
                // Each sub-cell is split into two triangles by repeating the third corner, so a
                // single cell yields two quads that share the a–c diagonal.
                quads += WorldQuad(a, b, c, c, color)
                quads += WorldQuad(a, c, d, d, color)
            }
        }
    }

    private fun triangle(
        quads: MutableList<WorldQuad>,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        color: Color,
    ) {
        quads += WorldQuad(a, b, c, c, color)
    }

    private fun withY(point: Vec3, y: Float): Vec3 = Vec3(point.x, y, point.z)

    private fun addWaterDressing(quads: MutableList<WorldQuad>) {
        addRoadPaint(quads)
        addBoostPads(quads)
        addShallows(quads)
        addCurrents(quads)
        addGeyserVents(quads)
        addArcticWaterDressing(quads)
        addDesertWaterDressing(quads)
    }

    private fun addOceanSurface(quads: MutableList<WorldQuad>) {
        plane(quads, -width * 0.60f, width * 1.60f, -height * 0.80f, height * 1.80f, -20f, themeColor(theme.oceanArgb))
    }

    private fun isInRoadGrid(cols: Int, rows: Int, ix: Int, iz: Int): Boolean =
        ix in 0 until cols && iz in 0 until rows && ArenaLayout.cellKinds[ix][iz] == ArenaLayout.CellKind.Road

    // Records the shore distance of an unvisited water cell and queues it.
    private fun visitShore(dist: Array<IntArray>, next: Int, queue: ArrayDeque<Int>, rows: Int, cols: Int, nx: Int, nz: Int) {
        // A zero distance marks an unvisited cell, so the seed cells must hold a nonzero distance
        // or they would be visited again.
        if (!isInRoadGrid(cols, rows, nx, nz) || dist[nx][nz] != 0) return
        dist[nx][nz] = next
        // Cells are queued as one int, x * rows + z, so the reader must decode with the same rows.
        queue.addLast(nx * rows + nz)
    }

    /**
     * The run covers cells start through end inclusive, so the far edge is (end + 1) * cell; row
     * iz spans one cell in z.
     */
    private fun addSurfaceRun(start: Int, end: Ref.IntRef, iz: Int, surface: Surface, quads: MutableList<WorldQuad>) {
        plane(quads, start * cell, (end.element + 1) * cell, iz * cell, (iz + 1) * cell, surface.y, surface.color)
    }

    private fun addPitDressingPlanes(
        bridge: ArenaLayout.BridgeDescriptor,
        x0: Float,
        x1: Float,
        z0: Float,
        z1: Float,
        quads: MutableList<WorldQuad>,
    ) {
        if (!bridge.enabled) {
            plane(quads, x0 + world(8f), x1 - world(8f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
            plane(quads, x0 + world(19f), x1 - world(19f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
        } else {
            // Each side's shallows are drawn only if there is still room between the pit edge and
            // the bridge footing; otherwise the band would have a negative width.
            if (x0 + world(8f) < bridge.minX - world(5f)) {
                plane(quads, x0 + world(8f), bridge.minX - world(5f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
                plane(quads, x0 + world(19f), bridge.minX - world(8f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
            }
            if (bridge.maxX + world(5f) < x1 - world(8f)) {
                plane(quads, bridge.maxX + world(5f), x1 - world(8f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
                plane(quads, bridge.maxX + world(8f), x1 - world(19f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
            }
        }
        // The heights climb from 0.42 to 0.54 so later bands sit just above earlier ones instead
        // of fighting them in depth.
        plane(quads, x0 + world(70f), x1 - world(70f), z0 + world(60f), z1 - world(60f), 0.42f, darken(pitColor, 0.22f))
        plane(quads, x0 + world(130f), x1 - world(130f), z0 + world(95f), z1 - world(95f), 0.50f, lighten(themeColor(theme.waterShallowArgb), 0.12f))
    }

    /* ----------------------------- bridge ------------------------------------ */

    private fun innerBridgePoint(segments: Int, bridge: ArenaLayout.BridgeDescriptor, index: Int): Pair<Float, Float> {
        // Theta runs from pi at index 0 down to 0 at index segments, so points go from centerX -
        // radius to centerX + radius, left to right.
        val theta = PI.toFloat() * (1f - index.toFloat() / segments)
        val x = bridge.centerX + bridge.innerRadiusX * cos(theta)
        // The inner edge follows the soffit height, while the outer edge follows the crown height.
        return x to bridge.soffitHeightAt(x)
    }

    private fun outerBridgePoint(segments: Int, bridge: ArenaLayout.BridgeDescriptor, index: Int): Pair<Float, Float> {
        val theta = PI.toFloat() * (1f - index.toFloat() / segments)
        val x = bridge.centerX + bridge.outerRadiusX * cos(theta)
        return x to bridge.crownHeightAt(x)
    }

    private fun addBridgeGroundFlanks(quads: MutableList<WorldQuad>) {
        addGroundFlank(quads, world(2315f))
        addGroundFlank(quads, world(3105f))
    }

    private fun addShoalBank(quads: MutableList<WorldQuad>, shoal: Color, x0: Float, z0: Float, span: Int) {
        // The hash mixes the bank origin and the index, so the same bank always gets the same
        // irregular shoals; its bit fields feed separate jitters (inset 0–31, depth 58–89, radii
        // and tilt).
        repeat(span) { index ->
            val hash = x0.toInt() * 73856093 xor z0.toInt() * 19349663 xor index * 83492791
            val inset = ((hash ushr 5) and 31).toFloat()
            val depth = world((58f + ((hash ushr 11) and 31)).toFloat())
            addSoftEllipse(quads, x0 + index * world(96f) + world(inset), z0 + world(54f), world((66f + ((hash ushr 17) and 15)).toFloat()), depth * 0.50f, 0.60f, shoal.copy(alpha = 0.30f), 12, (((hash ushr 23) and 15) / 15f - 0.5f) * 0.60f)
            addSoftEllipse(quads, x0 + index * world(96f) + world((inset * 0.5f + 26f)), z0 + world(54f) + depth * 0.28f, world((44f + ((hash ushr 27) and 15)).toFloat()), depth * 0.34f, 0.60f, shoal.copy(alpha = 0.22f), 12, (((hash ushr 19) and 15) / 15f - 0.5f) * 0.90f)
        }
    }

    private fun rampTop(base: Float, ramp: Ramp, x: Float, z: Float): Float =
        base + ramp.surfaceHeightAt(Vector2(x, z))

    /* ----------------------------- vortex layout ----------------------------- */

    private fun vortexRingRadius(outerRadius: Float, vortex: VortexConfig, ring: Int): Float =
        outerRadius * (ring.toFloat() / vortex.rings).pow(vortex.ringBias)

    private fun vortexPoint(vortex: VortexConfig, centerX: Float, outerRadius: Float, centerZ: Float, ring: Int, spoke: Int): Vec3 {
        val radius = vortexRingRadius(outerRadius, vortex, ring)
        val angle = spoke.toFloat() / vortex.spokes * PI.toFloat() * 2f
        return Vec3(
            centerX + cos(angle) * radius,
            0.45f + vortex.surfaceOffsetAt(radius / outerRadius),
            centerZ + sin(angle) * radius,
        )
    }

    private fun vortexUv(vortex: VortexConfig, outerRadius: Float, clockwise: Boolean, ring: Int, spoke: Int): Vec2f {
        val turns = spoke.toFloat() / vortex.spokes
        // U is the normalised ring radius; V counts turns around the vortex and is flipped when it
        // spins counter-clockwise, so the texture scrolls the other way.
        return Vec2f(vortexRingRadius(outerRadius, vortex, ring) / outerRadius, if (clockwise) turns else 1f - turns)
    }

    /* ----------------------------- palm crown prims -------------------------- */

    private fun addPalmBlade(quads: MutableList<WorldQuad>, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, color: Color) {
        // The second quad has reversed winding, so the blade still shows when back faces are
        // culled.
        quads += WorldQuad(p0, p1, p2, p3, color)
        quads += WorldQuad(p3, p2, p1, p0, color)
    }

    /**
     * A broadleaf blade reaching out along [angle], emitted as a front and a
     * back quad so it shows from both sides.
     */
    private fun addBroadleafBlade(scale: Float, cx: Float, baseY: Float, cz: Float, quads: MutableList<WorldQuad>, leaf: Color, angle: Float, reach: Float, lift: Float) {
        val outX = cos(angle)
        val outZ = sin(angle)
        // The side vector is perpendicular to the blade direction in the xz plane, giving a
        // half-width of 18 × scale at the tip and only 0.2 of that at the base, so the blade
        // tapers.
        val sideX = -outZ * 18f * scale
        val sideZ = outX * 18f * scale
        val p0 = Vec3(cx + sideX * 0.2f, baseY + 20f * scale, cz + sideZ * 0.2f)
        val p1 = Vec3(cx - sideX * 0.2f, baseY + 20f * scale, cz - sideZ * 0.2f)
        val p2 = Vec3(cx + outX * reach - sideX, baseY + lift, cz + outZ * reach - sideZ)
        val p3 = Vec3(cx + outX * reach + sideX, baseY + lift, cz + outZ * reach + sideZ)
        quads += WorldQuad(p0, p1, p2, p3, leaf)
        quads += WorldQuad(p3, p2, p1, p0, leaf)
    }

    private fun addStumpPads(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        pondR: Float,
        pondY: Float,
        pond: Color,
        hash: Int,
        scale: Float,
        pad: Color,
        padAlt: Color,
    ) {
        addSoftEllipse(quads, cx, cz, pondR, pondR * 0.86f, pondY, pond, 10, hash * 0.01f)
        // Lily pads: small plates around the stump.
        repeat(5) { i ->
            val angle = i * 2f * PI.toFloat() / 5f + 0.3f
            // Reach cycles 0.42, 0.50, 0.58 of the pond radius, so the five pads do not sit on one
            // circle.
            val reach = pondR * (0.42f + (i % 3) * 0.08f)
            // Pads are lifted 0.06 above the pond to stay on top of it.
            addSoftEllipse(quads, cx + cos(angle) * reach, cz + sin(angle) * reach, 7f * scale + i, 6f * scale, pondY + 0.06f, if (i % 2 == 0) pad else padAlt, 7, i * 0.5f)
        }
    }

    // The pads go into the stump pond's own list, not into the shaped list.
    private fun addStumpPondShapes(
        quads: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        pondR: Float,
        pondY: Float,
        pond: Color,
        hash: Int,
        scale: Float,
        pad: Color,
        padAlt: Color,
        shapedQuads: MutableList<WorldQuad>,
    ) {
        addStumpPads(quads, cx, cz, pondR, pondY, pond, hash, scale, pad, padAlt)
    }

    /**
     * Two foam prisms at the foot of a cascade chute.
     */
    private fun addCascadePrisms(
        lipX: Float,
        nx: Float,
        lipZ: Float,
        nz: Float,
        bottomY: Float,
        foam: Color,
        px: Float,
        pz: Float,
        quads: MutableList<WorldQuad>,
    ) {
        addPrism(quads, lipX + nx * 40f, lipZ + nz * 40f, 34f, bottomY, bottomY + 16f, foam, foam, 6)
        addPrism(quads, lipX + nx * 22f + px * 18f, lipZ + nz * 22f + pz * 18f, 20f, bottomY, bottomY + 11f, foam, foam, 5)
    }

    private fun archX(cx: Float, openingHalf: Float, t: Float): Float = cx + t * openingHalf

    private fun sailboatPoint(x: Float, cosT: Float, sinT: Float, z: Float, dx: Float, dz: Float): Vec3 =
        Vec3(x + dx * cosT - dz * sinT, 0f, z + dx * sinT + dz * cosT)

    private fun designRock(x: Float, z: Float, radiusX: Float, radiusZ: Float, height: Float, style: Int, hash: Int): CoastalRock =
        CoastalRock(world(x), world(z), world(radiusX), world(radiusZ), height, style, hash)

    /** Emits [sides] dome vertices around radius sqrt(1-t^2) at normalized height t. */
    private fun domeRing(bands: Int, radius: Float, baseY: Float, height: Float, sides: Int, cx: Float, cz: Float, band: Int): List<Vec3> {
        val t = band.toFloat() / bands
        // The clamp keeps sqrt defined if t rounds past 1 at the top band, where r becomes zero.
        val r = radius * sqrt((1f - t * t).coerceAtLeast(0f))
        val y = baseY + height * t
        return List(sides) { index ->
            val angle = -PI.toFloat() / 2f + index * 2f * PI.toFloat() / sides
            Vec3(cx + cos(angle) * r, y, cz + sin(angle) * r)
        }
    }

    /**
     * The corner order a, b, c, d sets the face's winding, so it must match the other faces of the
     * box.
     */
    private fun addBoxFace(quads: MutableList<WorldQuad>, points: List<Vec3>, a: Int, b: Int, c: Int, d: Int, color: Color): Boolean =
        quads.add(WorldQuad(points[a], points[b], points[c], points[d], color))

    companion object {
        val SOLID_TRIANGLE = emptyList<Float>()
        val SKIRT_QUAD = emptyList<Float>()
        val RAMP_DECK = Color(0xFFFFFFFF)
        val RAMP_SIDE = Color(0xFFFFFFFF)
        val RAMP_LIP = Color(0xFFFFFFFF)
    }
}
