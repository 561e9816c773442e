package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.Vector2
import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.WaterShaping
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class StaticArenaMesh {

    private val sandColor: Color

    private val vortexWater: Color
    private val currentWash: Color
    private val currentArrow: Color
    private val shallowSand: Color
    private val shallowBar: Color
    private val geyserPool: Color
    private val geyserRim: Color
    private val geyserWell: Color
    private val geyserEye: Color

    private var shaping: WaterShaping
    private val vortexConfig: VortexConfig

    // Central bridge: an arch of brick segments with soffit, crown and side faces.
    private fun addCentralBridge(quads: MutableList<WorldQuad>) {
        val bridge = ArenaLayout.centralBridge
        if (!bridge.enabled) return
        val z0 = bridge.spanStartZ
        val z1 = bridge.spanEndZ
        val segments = 12
        val brick = Color(0xFFB56A48)
        val brickAlt = Color(0xFF9A5138)
        val soffit = Color(0xFF7A3E2C)
        val crown = Color(0xFFC4815C)
        val keystone = Color(0xFFD4A574)

        // Arch profile points (x, y) of the underside and the top at a segment boundary.
        fun inner(index: Int): Pair<Float, Float> {
            // Angle runs 0..PI over the segments, so index 0 sits at centerX - radius (left foot),
            // index segments/2 at the apex and index segments at centerX + radius (right foot).
            val angle = PI.toFloat() * index / segments
            return (bridge.centerX - cos(angle) * bridge.innerRadius) to (bridge.baseY + sin(angle) * bridge.innerRadius)
        }

        fun outer(index: Int): Pair<Float, Float> {
            val angle = PI.toFloat() * index / segments
            return (bridge.centerX - cos(angle) * bridge.outerRadius) to (bridge.baseY + sin(angle) * bridge.outerRadius)
        }

        for (i in 0 until segments) {
            val (innerX0, innerY0) = inner(i)
            val (innerX1, innerY1) = inner(i + 1)
            val (outerX0, outerY0) = outer(i)
            val (outerX1, outerY1) = outer(i + 1)
            // With 12 segments this marks segments 5 and 6, the two that meet at the apex angle
            // PI/2, so the keystone colour straddles the top of the arch.
            val isCrown = i == segments / 2 || i == segments / 2 - 1
            val face = if (isCrown) keystone else if (i % 2 == 0) brick else brickAlt

            // Soffit quad on the inner radius; its winding runs z0 to z1 first, opposite to the
            // crown quad below, so each face turns away from the brick body.
            quads += WorldQuad(Vec3(innerX0, innerY0, z0), Vec3(innerX0, innerY0, z1), Vec3(innerX1, innerY1, z1), Vec3(innerX1, innerY1, z0), soffit)
            quads += WorldQuad(
                Vec3(outerX0, outerY0, z1), Vec3(outerX0, outerY0, z0), Vec3(outerX1, outerY1, z0), Vec3(outerX1, outerY1, z1),
                if (i % 2 == 0) crown else darken(crown, 0.08f)
            )
            // The two end faces close the arch at z0 and z1; the z1 face reverses the vertex order
            // and is darkened so both ends read as separate planes.
            quads += WorldQuad(Vec3(innerX0, innerY0, z0), Vec3(innerX1, innerY1, z0), Vec3(outerX1, outerY1, z0), Vec3(outerX0, outerY0, z0), face)
            quads += WorldQuad(Vec3(innerX1, innerY1, z1), Vec3(innerX0, innerY0, z1), Vec3(outerX0, outerY0, z1), Vec3(outerX1, outerY1, z1), darken(face, 0.12f))
        }
        // Everything added inside this block receives the LagoonDressing shaping, so these
        // decorations only appear after the bridge quads in the list.
        quads.shapedAs(WaterShaping.LagoonDressing) {
            addRoadPaint(this)
            addBoostPads(this)
            addRamps(this)
            addWhirlpools(this)
            addCurrents(this)
            addShallows(this)
            addGeyserVents(this)
            addHelipad(this)
        }
    }

    // Ground flank at cx: soft slick lobes along the run, with chop streaks on both sides.
    private fun addGroundFlank(quads: MutableList<WorldQuad>, cx: Float) {
        val slick = Color(0x3AD9F7FF)
        val chop = Color(0x2EF2FEFF)
        val runStart = world(1565f)
        val runEnd = world(2185f)
        val lobes = 9
        for (index in 0 until lobes) {
            // Spatial hash of the flank position and lobe index; the shifted 4-bit fields below
            // give stable per-lobe jitter, so the same cx always yields the same layout.
            val hash = cx.toInt() * 73856093 xor index * 19349663
            // Lobes sit at the centre of each of the equal slices of the run, e.g. index 0 of 9
            // lands at runStart plus 1/18 of the run.
            val z = runStart + (runEnd - runStart) * (index + 0.5f) / lobes
            quads.addSoftEllipse(
                cx + world(((hash ushr 9 and 0xf) - 7).toFloat()), z,
                world(74f + (hash ushr 3 and 0xf)), (runEnd - runStart) / lobes * 0.78f, 0.7f, slick, 12,
                ((hash ushr 21 and 0xf) / 15f - 0.5f) * 0.22f,
            )
        }
        for (index in 0 until 11) {
            val hash = cx.toInt() * 73856093 xor index * 19349663
            // Eleven chop streaks span the same run as the lobes, and the same hash drives length,
            // jitter and rotation per index.
            val z = world(1565f) + (world(2185f) - world(1565f)) * (index + 0.5f) / 11f
            val length = world(28f + (hash ushr 7 and 0x1f))
            listOf(-1f, 1f).forEach { side ->
                val jitter = world(((hash ushr 13 and 0xf) - 7).toFloat()) * side
                quads.addSoftEllipse(
                    cx + side * world(72f) + jitter, z, world(7f), length * 0.5f, 0.74f, chop,
                    rotation = ((hash ushr 19 and 0xf) / 15f - 0.5f) * 0.35f,
                )
            }
        }
    }

    // Road paint: four translucent sand shoal banks.
    private fun addRoadPaint(quads: MutableList<WorldQuad>) {
        val shoal = sandColor.copy(alpha = 0.56f)

        fun shoalBank(shoal: Color, x0: Float, z0: Float, span: Int) {
            quads.addSoftPolygon(
                listOf(
                    Vec3(x0, 13.05f, z0),
                    Vec3(x0 + span.toFloat(), 13.15f, z0),
                    Vec3(x0 + span.toFloat(), 13.05f, z0 + 3f),
                    Vec3(x0, 13.12f, z0 + 3f),
                ),
                13.25f,
                shoal,
            )
        }

        shoalBank(shoal, world(2080f), world(1190f), 6)
        shoalBank(shoal, world(3620f), world(1430f), 6)
        shoalBank(shoal, world(1260f), world(2020f), 5)
        shoalBank(shoal, world(4460f), world(1950f), 5)
    }

    // Boost pads: soft wash, rounded pad, inner plate and four chevrons.
    private fun addBoostPads(quads: MutableList<WorldQuad>) {
        for (pad in ArenaLayout.boostPads) {
            val x0 = pad.x
            val z0 = pad.y
            val x1 = pad.x + pad.width
            val z1 = pad.y + pad.height
            // Layers stack by height: wash at 12.4, pad at 13.1, plate at 13.6 and chevrons at
            // 14.2, so each draws over the one below.
            quads.addSoftPolygon(roundedRectRing(x0 - world(22f), x1 + world(22f), z0 - world(22f), z1 + world(22f), 12.4f, world(52f)), 12.4f, Color(0x8A2FBE5C))
            quads.addPolygonTop(roundedRectRing(x0, x1, z0, z1, 13.1f, world(32f)), 13.1f, Color(0xFF1FD65A))
            quads.addPolygonTop(roundedRectRing(x0 + world(14f), x1 - world(14f), z0 + world(14f), z1 - world(14f), 13.6f, world(26f)), 13.6f, Color(0xFF4CFF78))
            val chevronCount = 4
            // Chevrons share the pad width less 80 world units; a pad narrower than that gives a
            // negative span and the chevrons step backwards.
            val span = (pad.width - world(80f)) / chevronCount
            for (index in 0 until chevronCount) {
                // The first tip sits 52 in from the trailing edge, and the next tips advance in
                // the pointing direction.
                val tipX = if (pad.pointsPositiveX) x0 + world(52f) + span * index else x1 - world(52f) - span * index
                chevron(quads, tipX, (z0 + z1) * 0.5f, (z1 - z0) * 0.5f - world(26f), pad.pointsPositiveX, Color(0xFFF5FFE8), 14.2f)
            }
        }
    }

    private fun chevron(quads: MutableList<WorldQuad>, tipX: Float, centerZ: Float, span: Float, pointsPositiveX: Boolean, color: Color, y: Float) {
        // back and thickness flip sign with direction, so the arms always trail behind the tip.
        val back = if (pointsPositiveX) -world(46f) else world(46f)
        val thickness = if (pointsPositiveX) -world(22f) else world(22f)
        quads += WorldQuad(Vec3(tipX, y, centerZ), Vec3(tipX + back, y, centerZ - span), Vec3(tipX + back + thickness, y, centerZ - span), Vec3(tipX + thickness, y, centerZ), color)
        quads += WorldQuad(Vec3(tipX, y, centerZ), Vec3(tipX + thickness, y, centerZ), Vec3(tipX + back + thickness, y, centerZ + span), Vec3(tipX + back, y, centerZ + span), color)
    }

    // Ramp decks: a sloped top, four sides down to the bridge surface and a raised lip strip.
    private fun addRamps(quads: MutableList<WorldQuad>) {
        for (ramp in ArenaLayout.ramps) {
            val x0 = ramp.x
            val z0 = ramp.y
            val x1 = ramp.x + ramp.width
            val z1 = ramp.y + ramp.height
            // The base height is sampled once at the ramp centre, so the sides drop to a single
            // level even where the bridge surface varies under the ramp.
            val base = ArenaLayout.centralBridge.surfaceHeightAt(Vector2(ramp.centerX, ramp.centerZ))
            fun top(x: Float, z: Float): Float = base + ramp.heightAt(x, z)
            val corners = listOf(x0 to z0, x1 to z0, x1 to z1, x0 to z1)
            quads += WorldQuad(
                Vec3(x0, top(x0, z0), z0),
                Vec3(x1, top(x1, z0), z0),
                Vec3(x1, top(x1, z1), z1),
                Vec3(x0, top(x0, z1), z1), RAMP_DECK,
            )
            // Each side joins a corner to the next one, wrapping from the last corner back to the
            // first, and runs from base up to the deck height.
            for ((k, corner) in corners.withIndex()) {
                val next = corners[(k + 1) % corners.size]
                quads += WorldQuad(
                    Vec3(corner.first, base, corner.second),
                    Vec3(next.first, base, next.second),
                    Vec3(next.first, top(next.first, next.second), next.second),
                    Vec3(corner.first, top(corner.first, corner.second), corner.second), RAMP_SIDE,
                )
            }
            // The lip covers the last 12% of the ramp and is raised 0.5 above the deck so it does
            // not z-fight.
            val lip = ramp.slice(0.88f, 1f)
            quads += WorldQuad(
                Vec3(lip.x, top(lip.x, lip.y) + 0.5f, lip.y),
                Vec3(lip.x + lip.width, top(lip.x + lip.width, lip.y) + 0.5f, lip.y),
                Vec3(lip.x + lip.width, top(lip.x + lip.width, lip.y + lip.height) + 0.5f, lip.y + lip.height),
                Vec3(lip.x, top(lip.x, lip.y + lip.height) + 0.5f, lip.y + lip.height), RAMP_LIP,
            )
        }
    }

    // Whirlpools: one vortex dish per pool, scaled by the vortex config.
    private fun addWhirlpools(quads: MutableList<WorldQuad>) {
        val vortex = vortexConfig
        for (pool in ArenaLayout.whirlpools) {
            vortexDish(quads, pool.centerX, pool.centerZ, pool.radius * vortex.meshRadiusScale, vortex, pool.clockwise)
        }
    }

    // Whirlpool dish: one quad per ring and spoke, each with UVs for the vortex shading.
    private fun vortexDish(quads: MutableList<WorldQuad>, centerX: Float, centerZ: Float, outerRadius: Float, vortex: VortexConfig, clockwise: Boolean) {
        fun point(ring: Int, spoke: Int): Vec3 {
            // Spoke s and spoke `spokes` land on the same angle, so the dish closes without a seam
            // gap.
            val angle = 2f * PI.toFloat() * spoke / vortex.spokes
            val t = ring.toFloat() / vortex.rings
            val radius = outerRadius * t
            // Ring 0 is the centre at depth -vortex.depth, and the outer ring sits at y 0, giving
            // a funnel.
            return Vec3(centerX + cos(angle) * radius, -vortex.depth * (1f - t), centerZ + sin(angle) * radius)
        }

        fun uv(ring: Int, spoke: Int): Vec2f {
            val u = spoke.toFloat() / vortex.spokes
            // U is mirrored for counter-clockwise pools so the shading turns the other way; V
            // grows with the world radius rather than the 0..1 ring fraction.
            return Vec2f(if (clockwise) u else 1f - u, outerRadius * ring / vortex.rings)
        }

        for (s in 0 until vortex.spokes) {
            for (r in 0 until vortex.rings) {
                val p00 = point(r, s + 1)
                val p10 = point(r + 1, s + 1)
                val p11 = point(r + 1, s)
                val p01 = point(r, s)
                quads += WorldQuad(
                    p00,
                    p10,
                    p11,
                    p01,
                    vortexWater,
                    shaping = WaterShaping.Vortex,
                    uvs = listOf(
                        uv(r, s + 1),
                        uv(r + 1, s + 1),
                        uv(r + 1, s),
                        uv(r, s),
                    ),
                )
            }
        }
    }

    // Tidal channel: wash floor plus chevrons pointing along the heading.
    private fun addCurrents(quads: MutableList<WorldQuad>) {
        for (flow in ArenaLayout.currents) {
            quads.plane(flow.x, flow.x + flow.width, flow.y, flow.y + flow.height, 0.24f, currentWash)
            // Chevrons are drawn only for a heading with an x component; a purely z-directed
            // current gets the wash floor alone.
            if (flow.heading.dx != 0f) {
                val count = 5
                // Five chevrons fill the width less 120; the first sits 70 in from the upstream
                // edge.
                val stride = (flow.width - world(120f)) / count
                for (index in 0 until count) {
                    val baseX = if (flow.heading.dx > 0f) flow.x + world(70f) + index * stride
                    else flow.x + flow.width - world(70f) - index * stride
                    chevron(quads, baseX, flow.centerZ, flow.height * 0.5f - world(30f), flow.heading.dx > 0f, currentArrow, 10.8f)
                }
            }
        }
    }

    // Shallows: sand floor, with an inset bar when the reef is large enough.
    private fun addShallows(quads: MutableList<WorldQuad>) {
        for (reef in ArenaLayout.shallows) {
            quads.plane(reef.x, reef.x + reef.width, reef.y, reef.y + reef.height, 0.18f, shallowSand)
            val inset = world(40f)
            // The bar is skipped unless both dimensions exceed twice the 40-unit inset, so it
            // never inverts.
            if (reef.width > inset * 2f && reef.height > inset * 2f) {
                quads.plane(
                    reef.x + inset, reef.x + reef.width - inset, reef.y + inset,
                    reef.y + reef.height - inset, 0.22f, shallowBar,
                )
            }
        }
    }

    // Geyser vents: pool, rim ring, well and eye, stacked slightly apart.
    private fun addGeyserVents(quads: MutableList<WorldQuad>) {
        for (geyser in ArenaLayout.geysers) {
            val y = 11.2f
            // The pool extends to 1.18 times the radius and the rim ring covers 0.55..1.18, so the
            // well at 0.48 leaves a thin band of pool colour showing between the well and the rim.
            quads.addDisc(geyser.centerX, geyser.centerZ, geyser.radius * 1.18f, y, geyserPool)
            quads.addRingFlat(geyser.centerX, geyser.centerZ, geyser.radius * 0.55f, geyser.radius * 1.18f, y + 0.6f, geyserRim)
            quads.addDisc(geyser.centerX, geyser.centerZ, geyser.radius * 0.48f, y + 0.9f, geyserWell)
            quads.addDisc(geyser.centerX, geyser.centerZ, geyser.radius * 0.18f, y + 1.2f, geyserEye)
        }
    }

    // Helipad: an H on a disc inside a ring.
    private fun addHelipad(quads: MutableList<WorldQuad>) {
        val cx = ArenaLayout.helipadCenter.x
        val cz = ArenaLayout.helipadCenter.y
        val y = 28.5f
        quads.addDisc(cx, cz, world(175f), y, Color(0xFF6E737D))
        quads.addRingFlat(cx, cz, world(138f), world(156f), y + 0.12f, Color(0xFFF2F5F7))
        // The two uprights of the H sit at ±40..62 and the crossbar spans ±40, touching both inner
        // edges.
        quads.plane(cx - world(62f), cx - world(40f), cz - world(58f), cz + world(58f), y + 0.14f, Color(0xFFF2F5F7))
        quads.plane(cx + world(40f), cx + world(62f), cz - world(58f), cz + world(58f), y + 0.14f, Color(0xFFF2F5F7))
        quads.plane(cx - world(40f), cx + world(40f), cz - world(12f), cz + world(12f), y + 0.14f, Color(0xFFF2F5F7))
    }

    companion object {
        private val RAMP_DECK: Color
        private val RAMP_SIDE: Color
        private val RAMP_LIP: Color
    }
}
