package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

class StaticArenaMesh(
    private val theme: ArenaTheme,
) {

    // Themed palette colors used by the prop builders.
    private val deckColor = themeColor(theme.deckArgb)
    private val turfColor = themeColor(theme.turfArgb)
    private val turfAltColor = themeColor(theme.turfAltArgb)
    private val sandColor = themeColor(theme.sandArgb)
    private val sandAltColor = themeColor(theme.sandAltArgb)
    private fun addWreckTimber(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val timber = darken(deckColor, 0.18f)
        // Hash parity mirrors the slab's offset, so timbers do not all lean the same way.
        val lean = if (hash % 2 == 0) 10f * scale else -8f * scale
        addPrism(quads, cx, cz, radius = 10f * scale, minY = baseY, maxY = baseY + 58f * scale, side = timber, top = lighten(timber, 0.1f), sides = 6)
        addPrism(quads, cx + lean, cz + 6f * scale, radius = 22f * scale, minY = baseY, maxY = baseY + 14f * scale, side = darken(timber, 0.1f), top = timber, sides = 5)
    }

    private fun addDeadBush(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 22f * scale, minY = baseY, maxY = baseY + 20f * scale, side = turfColor, top = turfAltColor, sides = 6)
        // The upper tier starts exactly at the top of the lower tier, giving a stepped silhouette.
        addPrism(quads, cx, cz, radius = 12f * scale, minY = baseY + 20f * scale, maxY = baseY + 30f * scale, side = darken(turfAltColor, 0.08f), top = turfColor, sides = 6)
    }

    private fun addDarkBoulder(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 34f * scale, minY = baseY, maxY = baseY + 28f * scale, side = sandColor, top = lighten(sandAltColor, 0.08f), sides = 7)
        addPrism(quads, cx + 18f * scale, cz + 10f * scale, radius = 16f * scale, minY = baseY, maxY = baseY + 16f * scale, side = sandAltColor, top = sandColor, sides = 6)
    }

    private fun addBasalt(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val rock = sandColor
        addPrism(quads, cx, cz, radius = 30f * scale, minY = baseY, maxY = baseY + 32f * scale, side = rock, top = lighten(rock, 0.1f), sides = 7)
        addPrism(quads, cx + 16f * scale, cz + 10f * scale, radius = 16f * scale, minY = baseY, maxY = baseY + 16f * scale, side = darken(rock, 0.08f), top = rock, sides = 6)
    }

    private fun addEmberRock(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val rock = sandColor
        // The ember tip uses the theme's sun colour, so it follows the palette rather than a fixed
        // colour.
        val ember = themeColor(theme.sunArgb)
        addPrism(quads, cx, cz, radius = 28f * scale, minY = baseY, maxY = baseY + 24f * scale, side = rock, top = lighten(rock, 0.08f), sides = 6)
        addPrism(quads, cx, cz, radius = 10f * scale, minY = baseY + 24f * scale, maxY = baseY + 32f * scale, side = darken(ember, 0.12f), top = ember, sides = 5)
    }

    private fun addBroadleaf(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val stem = Color(0xFF8A6238)
        val leaf = if (hash % 2 == 0) Color(0xFF3FBE4E) else Color(0xFF2E9A3C)
        addPrism(quads, cx, cz, radius = 7f * scale, minY = baseY, maxY = baseY + 22f * scale, side = stem, top = lighten(stem, 0.08f), sides = 5)
        // The bearing is taken from high bits of the hash, so it differs from the parity that
        // picks the leaf colour. With a non-negative hash, % 628 / 100 gives 0 to 6.27 radians,
        // just under a full turn.
        val bearing = (hash ushr 21) % 628 / 100f
        addBroadleafBlade(scale, cx, baseY, cz, quads, leaf, bearing, reach = 62f * scale, lift = 38f * scale)
        addBroadleafBlade(scale, cx, baseY, cz, quads, leaf, bearing + 2.2f, reach = 54f * scale, lift = 32f * scale)
        addDome(quads, cx, cz, radius = 16f * scale, baseY = baseY + 18f * scale, height = 14f * scale, side = Color(0xFF37AE46), sides = 6)
    }

    private fun addFern(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val green = if (hash % 2 == 0) Color(0xFF48D058) else Color(0xFF3EC050)
        addPrism(quads, cx, cz, radius = 5f * scale, minY = baseY, maxY = baseY + 10f * scale, side = Color(0xFF8A6238), top = Color(0xFF8A6238), sides = 5)
        val fronds = 5
        val bearing = (hash ushr 18) % 628 / 100f
        for (index in 0 until fronds) {
            val angle = bearing + index * (kotlin.math.PI.toFloat() * 2f) / fronds
            val outX = cos(angle)
            val outZ = sin(angle)
            val reach = 34f * scale
            val p0 = Vec3(cx, baseY + 8f * scale, cz)
            val p1 = Vec3(cx + outX * 6f * scale, baseY + 8f * scale, cz + outZ * 6f * scale)
            val p2 = Vec3(cx + outX * reach, baseY + 28f * scale, cz + outZ * reach)
            quads += WorldQuad(p0, p1, p2, p2, green)
            // Each frond is emitted twice with reversed winding so it stays visible from both
            // sides. Repeating p2 (or p0) as the fourth corner turns the quad into a triangle.
            quads += WorldQuad(p2, p1, p0, p0, green)
        }
    }

    private fun addTropicalFlower(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 4f * scale, minY = baseY, maxY = baseY + 26f * scale, side = Color(0xFF8A6238), top = Color(0xFF3EC050), sides = 5)
        addPrism(quads, cx, cz, radius = 9f * scale, minY = baseY + 24f * scale, maxY = baseY + 34f * scale, side = Color(0xFFE94F61), top = Color(0xFFF47A86), sides = 5)
    }

    private fun addMossBoulder(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 32f * scale, minY = baseY, maxY = baseY + 26f * scale, side = Color(0xFF75787F), top = Color(0xFF8F9299), sides = 7)
        // The moss cap begins at +18, inside the 26-high boulder, so only its upper part pokes out
        // as a mossy top.
        addPrism(quads, cx + 8f * scale, cz + 6f * scale, radius = 18f * scale, minY = baseY + 18f * scale, maxY = baseY + 28f * scale, side = Color(0xFF3EC050), top = Color(0xFF48D058), sides = 6)
    }

    private fun addRockPit(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val rim = Color(0xFF75787F)
        val rimDark = Color(0xFF6D7077)
        val floor = Color(0xFF2E6A30)
        val moss = Color(0xFF3EC050)
        val radius = 40f * scale
        // The floor disc sits 1.4 units above baseY so it draws over the terrain without
        // z-fighting. The plants below use the same lift so they stand on the disc.
        addDisc(quads, cx, cz, radius * 0.72f, baseY + 1.4f * scale, floor)
        val rocks = 7
        val rimH = 18f * scale
        for (index in 0 until rocks) {
            // The seven rim rocks are spaced evenly around the circle. The whole ring is then
            // turned by up to 19 * 0.04 = 0.76 rad, derived from hash bits 8 and up.
            val angle = index * (kotlin.math.PI.toFloat() * 2f) / rocks + ((hash ushr 8) % 20) * 0.04f
            // Reach cycles through 0.88, 0.94 and 1.00 of the radius, and size cycles through 13,
            // 16 and 19, so neighbouring rocks differ.
            val reach = radius * (0.88f + (index % 3) * 0.06f)
            val px = cx + cos(angle) * reach
            val pz = cz + sin(angle) * reach
            val size = (13f + (index % 3) * 3f) * scale
            addPrism(quads, px, pz, radius = size, minY = baseY, maxY = baseY + rimH + (index % 2) * 5f * scale, side = if (index % 2 == 0) rim else rimDark, top = moss, sides = 6)
        }
        addBush(quads, cx, cz, baseY + 1.4f * scale, scale = 0.92f * scale)
        addBush(quads, cx + 11f * scale, cz - 8f * scale, baseY + 1.4f * scale, scale = 0.72f * scale)
        addFern(quads, cx - 9f * scale, cz + 7f * scale, baseY + 1.4f * scale, scale = 0.78f * scale, hash = hash)
    }

    private fun addCactus(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val flesh = if (hash % 2 == 0) Color(0xFF4A8A38) else Color(0xFF3A7A30)
        val rib = darken(flesh, 0.12f)
        // With a non-negative hash, the cactus height is 52 to 79 units before scaling.
        val height = (52f + ((hash ushr 8) % 28)) * scale
        addPrism(quads, cx, cz, radius = 7.5f * scale, minY = baseY, maxY = baseY + height, side = rib, top = flesh, sides = 6)
        // Roughly two in three hashes get an arm. The arm's side, chosen by hash parity, matches
        // the side of the upright arm segment added below.
        if (hash % 3 != 0) {
            // hash.mod(5) is always 0 to 4, even for a negative hash, so the arm sits between 42%
            // and 58% of the trunk height. For example, mod 2 gives 0.50 of height.
            val armY = baseY + height * (0.42f + hash.mod(5) * 0.04f)
            val dir = if (hash % 2 == 0) 1f else -1f
            addBox(quads, cx, cx + dir * 18f * scale, cz - 4f * scale, cz + 4f * scale, armY, armY + 7f * scale, flesh, rib)
            addPrism(quads, cx + dir * 16f * scale, cz, radius = 5f * scale, minY = armY, maxY = armY + 22f * scale, side = rib, top = flesh, sides = 5)
        }
        // The cap starts 4 units below the trunk top so it overlaps the trunk and leaves no
        // visible seam.
        addPrism(quads, cx, cz, radius = 4f * scale, minY = baseY + height - 4f * scale, maxY = baseY + height + 8f * scale, side = flesh, top = lighten(flesh, 0.08f), sides = 5)
    }

    private fun addDryShrub(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val twig = Color(0xFF8A6238)
        val olive = Color(0xFF7A8A3C)
        addPrism(quads, cx, cz, radius = 16f * scale, minY = baseY, maxY = baseY + 14f * scale, side = twig, top = olive, sides = 6)
        addPrism(quads, cx, cz, radius = 10f * scale, minY = baseY + 12f * scale, maxY = baseY + 22f * scale, side = darken(olive, 0.08f), top = olive, sides = 5)
    }

    private fun addSucculent(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val leaf = if (hash % 2 == 0) Color(0xFF5A9A4A) else Color(0xFF6CB04A)
        addPrism(quads, cx, cz, radius = 12f * scale, minY = baseY, maxY = baseY + 10f * scale, side = darken(leaf, 0.1f), top = leaf, sides = 7)
        addDome(quads, cx, cz, radius = 14f * scale, baseY = baseY + 8f * scale, height = 12f * scale, side = lighten(leaf, 0.06f), sides = 6)
    }

    private fun addSandBoulder(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val rock = Color(0xFFC46838)
        val face = Color(0xFFE08A48)
        addPrism(quads, cx, cz, radius = 32f * scale, minY = baseY, maxY = baseY + 24f * scale, side = rock, top = face, sides = 7)
        addPrism(quads, cx + 16f * scale, cz + 10f * scale, radius = 16f * scale, minY = baseY, maxY = baseY + 14f * scale, side = darken(rock, 0.1f), top = face, sides = 6)
    }

    private fun addDesertGrass(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val grass = if (hash % 2 == 0) Color(0xFF6CB04A) else Color(0xFF7A8A3C)
        val count = 4
        for (index in 0 until count) {
            val angle = index * 0.9f + ((hash ushr 10) % 8) * 0.08f
            val gx = cx + cos(angle) * 8f * scale
            val gz = cz + sin(angle) * 8f * scale
            val tip = baseY + (14f + index * 3f) * scale
            val blade = Vec3(gx + cos(angle) * 2.5f * scale, baseY, gz + sin(angle) * 2.5f * scale)
            quads += WorldQuad(Vec3(gx, baseY, gz), blade, Vec3(gx, tip, gz), Vec3(gx, tip, gz), grass)
            // Grass blades are drawn as double-sided triangles in the same way as fern fronds: the
            // reversed copy keeps the blade visible from behind.
            quads += WorldQuad(Vec3(gx, tip, gz), blade, Vec3(gx, baseY, gz), Vec3(gx, baseY, gz), grass)
        }
    }

    /**
     * Jungle-themed landmarks: a waterfall, hanging vines, rock pits and stump ponds.
     * Adds nothing for other themes.
     */
    private fun addJungleLandmarks(quads: MutableList<WorldQuad>) {
        // Everything here is jungle-specific; every other dressing returns with no quads added.
        if (theme.dressing != ArenaTheme.Dressing.Jungle) return
        addWaterfall(quads)
        addHangingVines(quads)
        addJungleRockPits(quads)
        addStumpPonds(quads)
    }

    /** Rock pits placed around the pods, skipping spots close to the helipad. */
    private fun addJungleRockPits(quads: MutableList<WorldQuad>) {
        val pods = ArenaLayout.pods
        // The spot list indexes pods 0 to 4, so fewer than five pods would fail with an
        // out-of-range index.
        if (pods.size < 5) return
        val helipad = ArenaLayout.helipadCenter
        val spots = listOf(
            Triple(pods[1].blob.centerX - 48f, pods[1].blob.centerZ + 28f, 1.22f),
            Triple(pods[1].blob.centerX + 56f, pods[1].blob.centerZ - 36f, 1.05f),
            Triple(pods[2].blob.centerX + 90f, pods[2].blob.centerZ + 8f, 0.92f),
            Triple(pods[3].blob.centerX - 18f, pods[3].blob.centerZ + 220f, 1.08f),
            Triple(pods[3].blob.centerX - 24f, pods[3].blob.centerZ - 210f, 0.98f),
            Triple(pods[4].blob.centerX - 30f, pods[4].blob.centerZ + 12f, 1.18f),
            Triple(pods[0].blob.centerX + 110f, pods[0].blob.centerZ + 55f, 1.0f),
        )
        spots.forEachIndexed { idx, (x, z, s) ->
            val dx = x - helipad.x
            val dz = z - helipad.y
            // Pits whose centre lies within world(280) of the helipad are skipped; the squared
            // distance is compared so no square root is needed. helipadCenter's y component is
            // used as the z coordinate here.
            if (dx * dx + dz * dz < world(280f) * world(280f)) return@forEachIndexed
            // Pits are never placed below a height of 12, even where the turf dips lower.
            val baseY = turfHeightAt(x, z).coerceAtLeast(12f)
            // idx * 41 + 17 gives each spot a fixed, distinct hash, so the layout is the same
            // every time it is built.
            addRockPit(quads, x, z, baseY, s, hash = idx * 41 + 17)
        }
    }

}
