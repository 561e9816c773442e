package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.Vector2
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterShaping
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class StaticArenaMesh(private val theme: ArenaTheme) {

    /**
     * A broken tree stump on a dirt mound with moss, grass blades, cattails and a lily-pad pond.
     * When [onWater] is set, the pond is built as lagoon dressing.
     */
    private fun MutableList<WorldQuad>.addStumpPond(
        cx: Float,
        cz: Float,
        baseY: Float,
        scale: Float,
        hash: Int,
        onWater: Boolean
    ) {
        val dirt = Color(0xFF6B4A2C)
        val dirtTop = Color(0xFF9C6B3C)
        val bark = Color(0xFF8A6238)
        val rings = Color(0xFFB98C56)
        val moss = Color(0xFF3EC050)
        val grass = Color(0xFF3FBE4E)
        val cattail = Color(0xFF6E4A28)
        val pond = themeColor(theme.lagoonArgb)
        val pad = Color(0xFF3FBE4E)
        val padAlt = Color(0xFF37AE46)

        // Small dirt mound the pond clings to.
        val moundR = 26f * scale
        val moundH = 7f * scale
        addPrism(cx, cz, moundR, baseY, baseY + moundH, dirt, dirtTop, 7)

        // Emergent broken stump with rings + bark.
        val trunkH = 26f * scale
        val trunkR = 14f * scale
        val stumpX = cx - 4f * scale
        val stumpZ = cz + 2f * scale
        val stumpTop = baseY + moundH + trunkH
        addPrism(stumpX, stumpZ, trunkR, baseY + moundH, stumpTop, bark, rings, 6)
        // Jagged broken top: a small offset prism leaning off the crown.
        addPrism(stumpX + 3f * scale, stumpZ - 2f * scale, 8f * scale, stumpTop - 4f * scale, stumpTop + 8f * scale, bark.darken(0.08f), moss, 5)
        // A mossy lump at the trunk boundary.
        addPrism(stumpX + 8f * scale, stumpZ + 6f * scale, 7f * scale, baseY + moundH + 10f * scale, baseY + moundH + 18f * scale, moss, moss, 5)
        // Broken-off branch sticking out of the stump.
        val branchY = baseY + moundH + 16f * scale
        addBox(
            stumpX,
            stumpX + 18f * scale,
            stumpZ - 4f * scale,
            stumpZ + 4f * scale,
            branchY - 4f * scale,
            branchY + 4f * scale,
            bark,
            rings
        )

        // Grass clumps around the mound.
        val tuftCount = 4
        for (i in 0 until tuftCount) {
            // Bits 10 and up of the hash pick one of eight angle offsets in 0.08 steps, turning
            // the whole tuft ring.
            val a = i * 0.9f + ((hash ushr 10) % 8) * 0.08f
            val tx = cx + cos(a) * 14f * scale
            val tz = cz + sin(a) * 14f * scale
            val h = (16f + i * 3f) * scale
            val blade = Vec3(tx + cos(a) * 3f * scale, baseY + moundH, tz + sin(a) * 3f * scale)
            // Each blade is emitted twice with reversed winding so it shows from both sides; two
            // vertices repeat, which makes a triangle.
            add(WorldQuad(Vec3(tx, baseY + moundH, tz), blade, Vec3(tx, baseY + moundH + h, tz), Vec3(tx, baseY + moundH + h, tz), grass))
            add(WorldQuad(Vec3(tx, baseY + moundH + h, tz), blade, Vec3(tx, baseY + moundH, tz), Vec3(tx, baseY + moundH, tz), grass))
        }

        // Upright cattails / reeds around the stump.
        val reedCount = 3
        for (i in 0 until reedCount) {
            val a = 1.8f + i * 0.55f
            val rx = cx + cos(a) * (12f + i * 3f) * scale
            val rz = cz + sin(a) * (12f + i * 3f) * scale
            val h = 34f + i * 6f
            addPrism(rx, rz, 2.2f * scale, baseY + moundH, baseY + moundH + h * scale, Color(0xFF2E9A3C), Color(0xFF2E9A3C), 5)
            addPrism(rx, rz, 3.6f * scale, baseY + moundH + h * scale - 3f * scale, baseY + moundH + h * scale + 10f * scale, cattail, cattail, 5)
        }

        // Pond with lily pads; on water it is built as lagoon dressing.
        val pondY = if (onWater) 0.66999996f else baseY + 1.2f * scale
        val pondR = 48f * scale
        if (onWater) {
            shapedAs(WaterShaping.LagoonDressing) {
                // Inside shapedAs the receiver is the shaping scope, so the pads are added to the
                // outer list through the labelled this.
                this@addStumpPond.addStumpPondPads(cx, cz, pondR, pondY, pond, hash, scale, pad, padAlt)
            }
        } else {
            addStumpPondPads(cx, cz, pondR, pondY, pond, hash, scale, pad, padAlt)
        }
    }

    /** Stump ponds between pairs of pods, pulled toward the plaza; none near the helipad. */
    private fun MutableList<WorldQuad>.addStumpPonds() {
        val pods = ArenaLayout.pods
        // The pair list indexes pods 0 to 4, so fewer than five pods would go out of range.
        if (pods.size < 5) return
        val plaza = ArenaLayout.active.plaza
        val helipad = ArenaLayout.helipadCenter
        val sites = ArrayList<Triple<Float, Float, Float>>()
        for ((a, b) in listOf(0 to 1, 1 to 2, 0 to 2, 2 to 3, 3 to 4, 1 to 4, 2 to 4)) {
            val pa = pods[a].blob
            val pb = pods[b].blob
            val mx = (pa.centerX + pb.centerX) * 0.5f
            val mz = (pa.centerZ + pb.centerZ) * 0.5f
            // Each site moves 22% of the way from the pod midpoint toward the plaza center; a
            // midpoint 100 units from the plaza ends 78 units from it.
            val t = 0.22f
            sites += Triple(
                mx + (plaza.centerX - mx) * t,
                mz + (plaza.centerZ - mz) * t,
                0.92f + (a + b) * 0.03f
            )
        }
        sites.forEachIndexed { index, (sx, sz, sc) ->
            val dx = sx - helipad.x
            val dz = sz - helipad.y
            // Sites within 260 world units of the helipad are dropped; the test compares squared
            // distances to avoid a square root.
            if (dx * dx + dz * dz < world(260f) * world(260f)) return@forEachIndexed
            // Ponds are built only when the site lands within 8 units of a pod blob; sites pulled
            // out onto open ground are skipped.
            val inPod = ArenaLayout.pods.any { it.blob.distanceTo(sx, sz) < 8f }
            if (inPod) {
                // Turf height is floored at 8 so a mound in a dip still starts above the water
                // surface.
                val baseY = turfHeightAt(sx, sz).coerceAtLeast(8f)
                // The hash is distinct per site index (11, 40, 69, ...), so each pond gets its own
                // tuft angles.
                addStumpPond(sx, sz, baseY, sc, hash = index * 29 + 11, onWater = false)
            }
        }
    }

    /**
     * A low-poly waterfall: rock steps at the lip, sloped water sheets in alternating colours,
     * and foam at the base.
     */
    private fun MutableList<WorldQuad>.addLowPolyCascade(
        lipX: Float,
        lipZ: Float,
        dirX: Float,
        dirZ: Float,
        width: Float,
        topY: Float,
        bottomY: Float,
        sheets: Int = 4,
        runLength: Float = 48f,
        splash: Boolean = false,
        sheet: Color = Color(0xFF4CD65C),
        sheetAlt: Color = Color(0xFF56E868),
        moss: Color = Color(0xFF3EC050)
    ) {
        // The floor keeps a zero direction from dividing by zero; the fall then has no forward
        // run.
        val len = sqrt(dirX * dirX + dirZ * dirZ).coerceAtLeast(0.001f)
        val fx = dirX / len
        val fz = dirZ / len
        // (rx, rz) is the forward direction turned 90 degrees in the ground plane and spreads the
        // sheets sideways.
        val rx = -fz
        val rz = fx
        val spray = Color(0xFFE7FFFB)
        val lipRock = Color(0xFF75787F)
        // Mossy rock steps on either side of the lip.
        addPrism(lipX - rx * 16f, lipZ - rz * 16f, 22f, topY - 28f, topY + 8f, lipRock, moss, 6)
        addPrism(lipX + rx * 18f, lipZ + rz * 18f, 18f, topY - 22f, topY + 4f, lipRock, moss, 5)
        // Sloped water sheets spread across the width, each running a bit further out.
        val span = (sheets - 1).coerceAtLeast(1).toFloat()
        repeat(sheets) { index ->
            val offset = (index - span * 0.5f) / span * width
            // Each later sheet is one unit wider on each side and runs 8 units further out, so
            // neighbours overlap without z-fighting.
            val lane = 12f + index.toFloat()
            val x0 = lipX + rx * (offset - lane)
            val z0 = lipZ + rz * (offset - lane)
            val x1 = lipX + rx * (offset + lane)
            val z1 = lipZ + rz * (offset + lane)
            val slope = runLength + index * 8f
            val shade = if (index % 2 == 0) sheet else sheetAlt
            // Two-sided quad from the lip down to the pool.
            val tl = Vec3(x0, topY, z0)
            val tr = Vec3(x1, topY, z1)
            val br = Vec3(x1 + fx * slope, bottomY, z1 + fz * slope)
            val bl = Vec3(x0 + fx * slope, bottomY, z0 + fz * slope)
            add(WorldQuad(tl, tr, br, bl, shade))
            add(WorldQuad(bl, br, tr, tl, shade))
        }
        // Without splash, a single foam mound at the base.
        if (!splash) {
            addPrism(lipX + fx * 36f, lipZ + fz * 36f, 20f, bottomY, bottomY + 14f, spray, spray, 5)
            return
        }
        shapedAs(WaterShaping.LagoonDressing) {
            // Broad foam apron where the fall meets the pool.
            addPrism(lipX + fx * 36f, lipZ + fz * 36f, 20f, bottomY, bottomY + 14f, spray, spray, 5)
            for (i in -5..5) {
                val s = i * 8f
                val x = lipX + rx * s + fx * 38f
                val z = lipZ + rz * s + fz * 38f
                // Foam is tallest at the centre, 26, and drops 1.6 per step to 18 at the outer
                // ends.
                val lift = 26f - kotlin.math.abs(i) * 1.6f
                addPrism(x, z, 6.6f, bottomY + 4f, bottomY + lift, spray, spray, 4)
            }
        }
    }

    private fun MutableList<WorldQuad>.addWaterfall() {
        // The cascade needs the magenta pod as its lagoon; without one nothing is built.
        val lagoon = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Magenta }?.blob ?: return
        val lipZ = lagoon.centerZ + lagoon.halfZ * 0.48f
        addLowPolyCascade(
            lagoon.centerX,
            lipZ,
            0f,
            1f,
            lagoon.halfX * 0.58f,
            142f,
            1.05f,
            5,
            lagoon.halfZ * 0.55f,
            splash = true
        )
    }

    /** Hanging vines along the south edge of the striped pod. */
    private fun MutableList<WorldQuad>.addHangingVines() {
        val vineShelf = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Stripe }?.blob ?: return
        val vine = Color(0xFF2E9A3C)
        val southEdge = vineShelf.centerZ + vineShelf.halfZ * 0.85f
        val strands = 7
        repeat(strands) { s ->
            val ax = vineShelf.centerX + vineShelf.halfX * 0.72f * ((s - 3) / 3.5f)
            // Lengths cycle through 48, 62 and 76 to break up the fringe.
            val len = 48f + (s % 3) * 14f
            addBox(
                ax - 3.5f,
                ax + 3.5f,
                southEdge - 2f,
                southEdge + 6f,
                26f,
                26f + len,
                vine,
                vine
            )
        }
    }

    /**
     * Ice dressing for [ArenaTheme.Dressing.Arctic]: floes over the plaza's drivable water away from
     * pods and icebergs, frozen shallows with crack lines, and cracks radiating from the plaza center.
     */
    private fun MutableList<WorldQuad>.addArcticWaterDressing() {
        if (theme.dressing != ArenaTheme.Dressing.Arctic) return
        val ice = Color(0xFFE8F6FC)
        val deep = Color(0xFFD0E8F4)
        val shade = Color(0xFFB4D4E4)
        val crack = Color(0xFF6AA8C4)

        val plaza = ArenaLayout.active.plaza
        val floeNx = 5
        val floeNz = 4
        for (ix in 0 until floeNx) {
            for (iz in 0 until floeNz) {
                val u = (ix + 0.5f) / floeNx
                val v = (iz + 0.5f) / floeNz
                // The 5 by 4 grid covers the middle 85% of the plaza on each axis; u of 0.1 maps
                // to -0.68 times halfX.
                val x = plaza.centerX + plaza.halfX * (u * 1.7f - 0.85f)
                val z = plaza.centerZ + plaza.halfZ * (v * 1.7f - 0.85f)
                if (!ArenaLayout.active.isDrivable(x, z)) continue
                // Keep floes away from the pods.
                if (ArenaLayout.pods.any { it.blob.distanceTo(x, z) < 70f }) continue
                // Keep floes clear of icebergs.
                if (ArenaLayout.icebergHits(Vector2(x, z), 40f)) continue
                // The plate colour cycles along the diagonals, so neighbouring floes never share a
                // shade.
                val plate = when ((ix + iz) % 3) { 0 -> ice; 1 -> deep; else -> shade }
                val rx = plaza.halfX * 0.22f
                val rz = plaza.halfZ * 0.24f
                // Floes, shallow ice and cracks are stacked from 0.65 up to 0.81 so each layer
                // draws above the one beneath it.
                val floeY = 0.65f
                addSoftEllipse(x, z, rx, rz, floeY, plate, 6, ix * 0.4f + iz * 0.25f)
            }
        }

        // Shallows freeze over, with three crack lines across each.
        for (r in ArenaLayout.shallows) {
            val fillCx = r.centerX
            val fillCz = r.centerZ
            addSoftEllipse(fillCx, fillCz, r.width * 0.46f, r.height * 0.46f, 0.69f, ice, 8, 0.2f)
            repeat(3) { i ->
                val tz = r.y + r.height * ((i + 1) / 4f)
                val rxE = r.x + r.width * 0.16f
                val rxW = r.x + r.width * 0.84f
                addBox(rxE, rxW, tz - 2.2f, tz + 2.2f, 0.75f, 0.81f, crack, crack)
            }
        }

        // Crack lines radiating from the plaza center, each at least 8 units wide on both axes.
        for ((dx, dz) in listOf(-0.35f to 0f, 0.35f to 0f, 0f to -0.32f, 0f to 0.32f, -0.22f to -0.22f, 0.22f to 0.22f)) {
            val x0 = plaza.centerX - plaza.halfX * 0.02f
            val z0 = plaza.centerZ - plaza.halfZ * 0.02f
            val x1 = plaza.centerX + plaza.halfX * dx
            val z1 = plaza.centerZ + plaza.halfZ * dz
            val half = 8f
            // The lower origin corner makes an axis-aligned box; the 8-unit floor keeps the flat
            // axis of a straight crack from collapsing to zero width.
            addBox(minOf(x0, x1), maxOf(x0, x1).coerceAtLeast(minOf(x0, x1) + half), minOf(z0, z1), maxOf(z0, z1).coerceAtLeast(minOf(z0, z1) + half), 0.73f, 0.78999996f, crack, crack)
        }
    }

    /** Arctic landmarks: glacier, frozen waterfall and ice caves. */
    private fun MutableList<WorldQuad>.addArcticLandmarks() {
        if (theme.dressing != ArenaTheme.Dressing.Arctic) return
        addGlacierMass()
        addFrozenWaterfall()
        addIceCaves()
    }
}
