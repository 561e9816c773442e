package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class StaticArenaMesh(
    private val theme: ArenaTheme,
    private val deckColor: Color,
    private val sandColor: Color,
    private val sandAltColor: Color
) {
    private fun addDesertWaterDressing(quads: MutableList<WorldQuad>) {
        if (theme.dressing != ArenaTheme.Dressing.Desert) return
        val wetA = sandColor
        val wetB = sandAltColor
        ArenaLayout.shallows.forEach { water ->
            repeat(3) { index ->
                val hash = (water.x + water.y).toInt() + index * 19
                // The three spots sit at a quarter, half and three quarters of the pool width.
                val x = water.x + water.width * ((index + 1) / 4f)
                // The hash picks one of five depth bands: 0.32, 0.40, 0.48, 0.56 or 0.64 of the
                // pool height. A negative hash gives a negative remainder and moves the spot
                // shallower.
                val z = water.y + water.height * (0.32f + (hash % 5) * 0.08f)
                // Radius runs 22 to 30 for a non-negative hash, e.g. a hash of 40 gives 22 + 4 =
                // 26.
                val radius = 22f + hash % 9
                addSoftEllipse(quads, x, z, radius, radius * 0.62f, 0.66999996f, if (index % 2 == 0) wetA else wetB, 8, index * 0.35f)
            }
        }
    }

    private fun addIcebergs(quads: MutableList<WorldQuad>) {
        val snow = Color(0xFFF7FBFF)
        val ice = Color(0xFFE4ECF2)
        val iceEdge = Color(0xFF4AD4EC)
        val iceShade = Color(0xFF2AA8C8)
        val waterline = 0.45f
        ArenaLayout.icebergs.forEach { berg ->
            val rng = berg.seed
            val r = berg.radius
            // Keel reaches below the water; the cliff top sits above it.
            val keel = -r * 0.62f
            // For r = 100 the cliff top is 0.45 + 22 + 14 = 36.45, above the dark base prism
            // (which ends at 18.45) and the snow shelf (which starts at 14.45), so the layers
            // overlap and leave no gap.
            val cliffTop = waterline + 22f + r * 0.14f
            addPrism(quads, berg.centerX, berg.centerZ, r * 0.94f, keel, waterline + 18f, iceShade, iceEdge, 6)
            // Pale snow shelf from just above the waterline up to the cliff top.
            addPrism(quads, berg.centerX, berg.centerZ, r * 0.78f, waterline + 14f, cliffTop, ice, snow, 5)
            // Crystal spires clustered across the cliff top.
            val spires = 5 + rng.mod(3)
            repeat(spires) { spire ->
                val spireAngle = spire * (2f * PI.toFloat()) / spires + rng * 0.37f
                // Spire offset, girth and height cycle with the spire index, so neighbouring
                // spires differ without a random source.
                val spireRadius = r * (0.18f + (spire % 3) * 0.10f)
                val sx = berg.centerX + cos(spireAngle) * spireRadius
                val sz = berg.centerZ + sin(spireAngle) * spireRadius
                val girth = r * (0.16f + (spire % 4) * 0.04f)
                val peakH = cliffTop + r * (0.55f + (spire % 3) * 0.28f)
                // Spire bases start 4 below the cliff top so they sink into the shelf and leave no
                // visible seam.
                addIceSpike(quads, sx, sz, girth, cliffTop - 4f, peakH, if (spire % 2 == 0) snow else ice, snow)
            }
            // One slab chunk set off from the centre.
            val slabAngle = rng * 0.9f
            addPrism(
                quads,
                berg.centerX + cos(slabAngle) * r * 0.42f,
                berg.centerZ + sin(slabAngle) * r * 0.42f,
                r * 0.28f,
                keel * 0.35f,
                cliffTop * 0.72f,
                iceEdge,
                snow,
                5
            )
        }
    }

    /** A three-sided crystal spire rising to a single tip, with a capped base. */
    private fun addIceSpike(quads: MutableList<WorldQuad>, cx: Float, cz: Float, radius: Float, baseY: Float, tipY: Float, faceA: Color, faceB: Color) {
        val sides = 3
        val ring = mutableListOf<Vec3>()
        for (index in 0 until sides) {
            // The ring starts at minus a quarter turn, so the first corner points to negative z;
            // with three sides the corners sit 120 degrees apart.
            val angle = -PI.toFloat() / 2f + (2f * PI.toFloat()) * index / sides
            ring += Vec3(cx + cos(angle) * radius, baseY, cz + sin(angle) * radius)
        }
        val tip = Vec3(cx, tipY, cz)
        ring.indices.forEach { index ->
            val next = (index + 1) % ring.size
            // Alternating faces are shaded 8% apart so adjacent spire faces read as separate
            // planes; with three sides faces 0 and 2 share a colour.
            val face = if (index % 2 == 0) faceA else darken(faceA, 0.08f)
            triangle(quads, ring[index], ring[next], tip, face)
            // Each face is emitted twice with opposite winding, so it shows from either side
            // whatever the culling.
            triangle(quads, tip, ring[next], ring[index], face)
        }
        // Flat cap across the base of the spire.
        triangle(quads, ring[0], ring[1], ring[2], faceB)
        // The base cap is likewise emitted in both windings, so it shows from above and below.
        triangle(quads, ring[0], ring[2], ring[1], faceB)
    }

    private fun addLighthouse(quads: MutableList<WorldQuad>) {
        if (theme.dressing == ArenaTheme.Dressing.Arctic) {
            // Arctic, Desert and the default theme all dress the last pod, so pods must not be
            // empty or last() throws.
            val shelf = ArenaLayout.pods.last().blob
            addIceBoulder(quads, shelf.centerX, shelf.centerZ, 12f, 2.4f)
            addIceCrystal(quads, shelf.centerX + 28f, shelf.centerZ - 18f, 14f, 1.6f)
            addIceCrystal(quads, shelf.centerX - 22f, shelf.centerZ + 16f, 14f, 1.3f)
            return
        }
        if (theme.dressing == ArenaTheme.Dressing.Desert) {
            val pod = ArenaLayout.pods.last().blob
            addLayeredSandstone(quads, pod.centerX, pod.centerZ, 48f, 12f, 96f, 4, 21)
            addCactus(quads, pod.centerX + 36f, pod.centerZ - 22f, 12f, 1.2f, 41)
            addSandBoulder(quads, pod.centerX - 28f, pod.centerZ + 18f, 12f, 1.15f)
            return
        }
        val pod = ArenaLayout.pods.last().blob
        // One tower on the last pod and a smaller one at a fixed design position.
        addLighthouseTower(quads, pod.centerX, pod.centerZ, 12f, 1.0f)
        // The second tower sits at a fixed layout position at 0.78 scale, not on a pod.
        addLighthouseTower(quads, world(3850f), world(-350f), 48f, 0.78f)
    }

    /** A stacked lighthouse: a plinth, four two-tone bands, a dark gallery, a lantern with a bright lamp
     *  and a stepped cap. [base] is the height the tower starts at and [scale] sizes the whole tower. */
    private fun addLighthouseTower(quads: MutableList<WorldQuad>, cx: Float, cz: Float, base: Float, scale: Float) {
        // Each band holds a start and end height in unscaled tower units. The bands cover 26 to
        // 306 without gaps, from the top of the plinth up to the gallery.
        val bands = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> {
                val white = Color(0xFFF7F3EE)
                val red = Color(0xFFE94F61)
                listOf(Triple(26f, 106f, white), Triple(106f, 176f, red), Triple(176f, 246f, white), Triple(246f, 306f, red))
            }
            ArenaTheme.Dressing.Arctic -> {
                val ice = Color(0xFFF7FBFF)
                listOf(Triple(26f, 106f, ice), Triple(106f, 176f, themeColor(theme.waterShallowArgb)), Triple(176f, 246f, ice), Triple(246f, 306f, themeColor(theme.lagoonArgb)))
            }
            ArenaTheme.Dressing.Haunted -> {
                listOf(Triple(26f, 106f, darken(deckColor, 0.10f)), Triple(106f, 176f, sandColor), Triple(176f, 246f, darken(deckColor, 0.16f)), Triple(246f, 306f, sandAltColor))
            }
            ArenaTheme.Dressing.Magma -> {
                val cool = sandColor
                val ash = deckColor
                val ember = darken(themeColor(theme.pitArgb), 0.20f)
                val lava = darken(themeColor(theme.sunArgb), 0.18f)
                listOf(Triple(26f, 106f, cool), Triple(106f, 176f, ember), Triple(176f, 246f, ash), Triple(246f, 306f, lava))
            }
            ArenaTheme.Dressing.Desert -> {
                val sandstone = Color(0xFF8A3C1C)
                val cream = Color(0xFFC46838)
                val sand = Color(0xFFE08A48)
                val rim = Color(0xFFE8C070)
                listOf(Triple(26f, 106f, sandstone), Triple(106f, 176f, cream), Triple(176f, 246f, sand), Triple(246f, 306f, rim))
            }
        }
        // Every band is a prism of radius 52 * scale; its side colour is lightened 8% for the top.
        val band = { from: Float, to: Float, color: Color ->
            addPrism(quads, cx, cz, 52f * scale, base + from * scale, base + to * scale, color, lighten(color, 0.08f), 11)
        }

        // Short plinth the tower stands on.
        val plinth = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> Color(0xFF665E83) to Color(0xFF9E91BC)
            ArenaTheme.Dressing.Arctic -> themeColor(theme.deckArgb) to sandColor
            ArenaTheme.Dressing.Haunted -> darken(deckColor, 0.22f) to deckColor
            ArenaTheme.Dressing.Magma -> sandColor to deckColor
            ArenaTheme.Dressing.Desert -> Color(0xFF8A3C1C) to Color(0xFFE08A48)
        }
        addPrism(quads, cx, cz, 96f * scale, base, base + 26f * scale, plinth.first, plinth.second, 9)
        // Stacked bands of the tower body.
        bands.forEach { (from, to, color) -> band(from, to, color) }
        // Dark gallery beneath the lantern.
        val gallery = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> Color(0xFF263746) to Color(0xFF40576A)
            ArenaTheme.Dressing.Arctic -> Color(0xFF4A6A80) to Color(0xFF6A8AA0)
            ArenaTheme.Dressing.Haunted -> Color(0xFF1A1828) to Color(0xFF2E2A3C)
            ArenaTheme.Dressing.Magma -> Color(0xFF1A0C08) to Color(0xFF3A2014)
            ArenaTheme.Dressing.Desert -> Color(0xFF6A2A14) to Color(0xFFA05028)
        }
        // The gallery spans 306 to 328 and the lantern spans 328 to 382. If a band height changes,
        // these sections must be moved to match or gaps and overlaps appear.
        addPrism(quads, cx, cz, 68f * scale, base + 306f * scale, base + 328f * scale, gallery.first, gallery.second, 11)

        val lantern = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> Color(0xFFEAFBFF) to Color(0xFFFFFFFF)
            ArenaTheme.Dressing.Arctic -> Color(0xFFEAFBFF) to Color(0xFFFFFFFF)
            ArenaTheme.Dressing.Haunted -> Color(0xFFC8B8FF).copy(alpha = 1f) to Color(0xFFE8DCFF)
            ArenaTheme.Dressing.Magma -> themeColor(theme.sunArgb) to Color(0xFFFFF0A8)
            ArenaTheme.Dressing.Desert -> Color(0xFFFFE8A0) to Color(0xFFFFF0C4)
        }
        addPrism(quads, cx, cz, 37f * scale, base + 328f * scale, base + 382f * scale, lantern.first, lantern.second, 9)
        val lamp = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> Color(0xFFFFC84F) to Color(0xFFFFF0A8)
            ArenaTheme.Dressing.Arctic -> Color(0xFFB8EEFF) to Color(0xFFE8FBFF)
            ArenaTheme.Dressing.Haunted -> Color(0xFFC8B8FF) to Color(0xFFE0D4FF)
            ArenaTheme.Dressing.Magma -> themeColor(theme.pitArgb) to themeColor(theme.sunArgb)
            ArenaTheme.Dressing.Desert -> Color(0xFFFFC84F) to Color(0xFFFFE8A0)
        }
        // Bright inner lamp, smaller than the lantern around it.
        addPrism(quads, cx, cz, 27f * scale, base + 339f * scale, base + 371f * scale, lamp.first, lamp.second, 9)
        val cap = when (theme.dressing) {
            ArenaTheme.Dressing.Tropical, ArenaTheme.Dressing.Jungle -> Color(0xFFE94F61) to Color(0xFFF47A86)
            ArenaTheme.Dressing.Arctic -> themeColor(theme.lagoonArgb) to themeColor(theme.waterShallowArgb)
            ArenaTheme.Dressing.Haunted -> Color(0xFF3A2868) to Color(0xFF5A4878)
            ArenaTheme.Dressing.Magma -> themeColor(theme.pitArgb) to themeColor(theme.sunArgb)
            ArenaTheme.Dressing.Desert -> Color(0xFFC46838) to Color(0xFFE08A48)
        }
        // Stepped roof narrowing to a small spire on top.
        addPrism(quads, cx, cz, 43f * scale, base + 382f * scale, base + 401f * scale, cap.first, cap.second, 9)
        // The roof darkens 8% and then 16% at each step, so the higher tiers read as separate.
        addPrism(quads, cx, cz, 23f * scale, base + 401f * scale, base + 428f * scale, darken(cap.first, 0.08f), cap.second, 9)
        addPrism(quads, cx, cz, 8f * scale, base + 428f * scale, base + 452f * scale, darken(cap.first, 0.16f), cap.first, 6)
        // Flat ring around the lantern in the lamp's bright colour.
        addRingFlat(quads, cx, cz, 49f * scale, 66f * scale, base + 377f * scale, lamp.second)
        // A thin flat lens plane across the lamp.
        val fy = base + 356f * scale
        // The plane is 102 by 8 units at scale 1, so it sticks out past the lantern on both x
        // sides.
        plane(quads, cx - 51f * scale, cx + 51f * scale, cz - 4f * scale, cz + 4f * scale, fy, lamp.second)
    }

}
