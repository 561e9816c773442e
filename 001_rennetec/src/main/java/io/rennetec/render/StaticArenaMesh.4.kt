package io.rennetec.render

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

@StabilityInferred(parameters = 0)
class StaticArenaMesh(
    private val width: Float,
    private val theme: ArenaTheme,
    private val sandColor: Color,
    private val sandAltColor: Color,
) {
    /**
     * Scatters props over grid cells. Placement depends only on the cell indices and the theme, so
     * the same layout is rebuilt identically every time.
     */
    private fun addVegetation(list: MutableList<WorldQuad>) {
        val helipad = ArenaLayout.helipadCenter
        val lighthouse = ArenaLayout.pods.last().blob
        val helipadClearance = world(300f)
        val lighthouseClearance = world(210f)
        for (ix in 0 until ArenaLayout.COLS) for (iz in 0 until ArenaLayout.ROWS) {
            val kind = ArenaLayout.cellKinds[ix][iz]
            val jungleGround = theme.dressing == ArenaTheme.Dressing.Jungle && (kind == ArenaLayout.CellKind.Turf ||
                kind == ArenaLayout.CellKind.Coast || kind == ArenaLayout.CellKind.CurbMagenta ||
                kind == ArenaLayout.CellKind.CurbStripe)
            val desertGround = theme.dressing == ArenaTheme.Dressing.Desert &&
                (kind == ArenaLayout.CellKind.Turf || kind == ArenaLayout.CellKind.Coast)
            // Only turf gets props by default. Jungle also allows coast and curb cells, and Desert
            // also allows coast cells.
            if (kind != ArenaLayout.CellKind.Turf && !jungleGround && !desertGround) continue
            // Per-cell hash gives a stable jitter, scale and prop choice for each cell.
            val hash = (ix * 73856093) xor (iz * 19349663)
            // The hash can be negative after Int overflow. `ushr` makes the shifted value
            // non-negative, so `% 21 - 10` jitters the position by -10..10 on each axis.
            val x = ArenaLayout.cellCenterX(ix) + ((hash ushr 4) % 21 - 10)
            val z = ArenaLayout.cellCenterZ(iz) + ((hash ushr 9) % 21 - 10)
            val dxHelipad = x - helipad.x
            val dzHelipad = z - helipad.y
            // Squared distances are compared so no square root is needed. Cells inside the helipad
            // or lighthouse clearance stay empty.
            if (dxHelipad * dxHelipad + dzHelipad * dzHelipad < helipadClearance * helipadClearance) continue
            val dxLight = x - lighthouse.centerX
            val dzLight = z - lighthouse.centerZ
            if (dxLight * dxLight + dzLight * dzLight < lighthouseClearance * lighthouseClearance) continue
            // Turf follows the terrain height at the jittered point. Other ground kinds use their
            // flat elevation.
            val baseY = if (kind == ArenaLayout.CellKind.Turf) turfHeightAt(x, z) else kind.elevation
            // Scale falls in 0.85..1.19, since `(hash ushr 16) % 35` is 0..34.
            val scale = 0.85f + ((hash ushr 16) % 35) / 100f
            when (theme.dressing) {
                // `%` keeps the sign of a negative hash. Zero tests therefore use `absoluteValue`,
                // and non-zero residue tests use `mod`, which is never negative.
                ArenaTheme.Dressing.Tropical ->
                    if ((hash % 11).absoluteValue == 0) addPalm(list, x, z, baseY, scale, hash)
                    else if (hash.mod(17) == 3) addBush(list, x, z, baseY, scale)
                ArenaTheme.Dressing.Magma ->
                    if ((hash % 23).absoluteValue == 0) addBasalt(list, x, z, baseY, scale)
                    else if (hash.mod(29) == 3) addEmberRock(list, x, z, baseY, scale)
                ArenaTheme.Dressing.Jungle -> {
                    val inland = kind == ArenaLayout.CellKind.Turf || kind == ArenaLayout.CellKind.CurbMagenta ||
                        kind == ArenaLayout.CellKind.CurbStripe
                    // Only the first matching branch runs, so earlier props take priority over
                    // later ones on a shared hash. Rock pits are limited to inland cells.
                    when {
                        inland && (hash % 12).absoluteValue == 0 -> addRockPit(list, x, z, baseY, scale * 1.05f, hash)
                        (hash % 4).absoluteValue == 0 -> addPalm(list, x, z, baseY, scale * 1.12f, hash)
                        hash.mod(5) == 1 -> addBroadleaf(list, x, z, baseY, scale, hash)
                        hash.mod(4) == 2 -> addFern(list, x, z, baseY, scale, hash)
                        hash.mod(5) == 3 -> addBush(list, x, z, baseY, scale * 1.15f)
                        hash.mod(7) == 4 -> addTropicalFlower(list, x, z, baseY, scale)
                        hash.mod(8) == 1 -> addMossBoulder(list, x, z, baseY, scale)
                    }
                }
                ArenaTheme.Dressing.Desert -> {
                    // Palms, bushes and grass are limited to cells within reach of the plaza.
                    // Cacti and the remaining props can appear anywhere.
                    val nearOasis = ArenaLayout.active.plaza.distanceTo(x, z) < world(160f)
                    when {
                        nearOasis && (hash % 8).absoluteValue == 0 -> addPalm(list, x, z, baseY, scale * 1.08f, hash)
                        nearOasis && hash.mod(11) == 2 -> addBush(list, x, z, baseY, scale * 0.92f)
                        nearOasis && hash.mod(13) == 4 -> addDesertGrass(list, x, z, baseY, scale, hash)
                        (hash % 19).absoluteValue == 0 -> addCactus(list, x, z, baseY, scale, hash)
                        hash.mod(23) == 5 -> addDryShrub(list, x, z, baseY, scale)
                        hash.mod(29) == 3 -> addSucculent(list, x, z, baseY, scale, hash)
                        hash.mod(17) == 7 -> addSandBoulder(list, x, z, baseY, scale)
                    }
                }
                ArenaTheme.Dressing.Haunted ->
                    if ((hash % 23).absoluteValue == 0) addWreckTimber(list, x, z, baseY, scale, hash)
                    else if (hash.mod(29) == 5) addDarkBoulder(list, x, z, baseY, scale)
                ArenaTheme.Dressing.Arctic -> {
                    // The glacier and forest pods may be missing. A null blob simply turns off
                    // that zone's rule.
                    val glacier = ArenaLayout.pods.firstOrNull()?.blob
                    val forest = ArenaLayout.pods.getOrNull(2)?.blob
                    val nearGlacier = glacier != null && glacier.distanceTo(x, z) < world(90f)
                    val inForest = forest != null && forest.distanceTo(x, z) < world(120f)
                    when {
                        // `&&` binds tighter than `||`, so a pine grows when the cell is not near
                        // the glacier and either it is in the forest with hash % 3 == 0, or hash %
                        // 6 == 0. Forest cells therefore get pines about twice as often.
                        !nearGlacier && (inForest && (hash % 3).absoluteValue == 0 ||
                            (hash % 6).absoluteValue == 0) ->
                            addSnowPine(list, x, z, baseY, scale * (if (inForest) 1.18f else 1f), hash)
                        (hash % 17).absoluteValue == 0 -> addIceCrystal(list, x, z, baseY, scale)
                        hash.mod(13) == 3 -> addIceBoulder(list, x, z, baseY, scale)
                        hash.mod(11) == 5 -> addSnowRock(list, x, z, baseY, scale)
                    }
                }
            }
        }
    }

    private fun addPalm(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val bark = Color(0xFF8A6238)
        // The lean angle is 0..6.27 radians, which covers nearly a full turn.
        val lean = (hash ushr 21) % 628 / 100f
        // This is the height of one trunk segment. The full trunk is 5 segments, or 160 × scale.
        val trunkHeight = 32f * scale
        val leanX = cos(lean) * (7f * scale)
        val leanZ = sin(lean) * (7f * scale)
        val segments = 5
        repeat(segments) { s ->
            val t = s.toFloat()
            addPrism(list, cx + leanX * t, cz + leanZ * t, (12f - t * 1.6f) * scale,
                baseY + t * trunkHeight, baseY + (t + 1f) * trunkHeight, darken(bark, 0.10f), bark, 6)
        }
        // The crown sits above the last segment's offset, `segments` lean steps from the base.
        val topX = cx + leanX * segments
        val topZ = cz + leanZ * segments
        val topY = baseY + segments * trunkHeight
        val fronds = 8
        for (f in 0 until fronds) {
            // The 8 fronds are spaced 45° apart, starting at the lean angle.
            val angle = lean + f * (PI * 2.0).toFloat() / fronds
            val dirX = cos(angle)
            val dirZ = sin(angle)
            val frondLen = 78f * scale
            val width = 14f * scale
            // (-dirZ, dirX) is perpendicular to the frond direction in the XZ plane and gives the
            // blade its width.
            val sideX = -dirZ * width
            val sideZ = dirX * width
            val greenShade = if (f % 2 == 0) Color(0xFF3FBE4E) else Color(0xFF4CD65C)
            // The inner half of the frond rises from the crown to 52 × scale above topY.
            addPalmBlade(list,
                Vec3(topX + sideX * 0.35f, topY + 6f * scale, topZ + sideZ * 0.35f),
                Vec3(topX - sideX * 0.35f, topY + 6f * scale, topZ - sideZ * 0.35f),
                Vec3(topX + dirX * frondLen * 0.5f - sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f - sideZ),
                Vec3(topX + dirX * frondLen * 0.5f + sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f + sideZ),
                greenShade)
            // The outer half starts from the inner half's far edge, reversed to match, and droops
            // back to 8 × scale. The two halves form one arched frond.
            addPalmBlade(list,
                Vec3(topX + dirX * frondLen * 0.5f + sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f + sideZ),
                Vec3(topX + dirX * frondLen * 0.5f - sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f - sideZ),
                Vec3(topX + dirX * frondLen + sideX * 0.45f, topY + 8f * scale, topZ + dirZ * frondLen + sideZ * 0.45f),
                Vec3(topX + dirX * frondLen - sideX * 0.45f, topY + 8f * scale, topZ + dirZ * frondLen - sideZ * 0.45f),
                darken(greenShade, 0.10f))
        }
        addPrism(list, topX, topZ, 9f * scale, topY - 8f * scale, topY + 3f * scale, Color(0xFF6E4A28), Color(0xFF805932), 6)
        addDome(list, topX, topZ, 22f * scale, topY + 6f * scale, 28f * scale, Color(0xFF37AE46), 8)
    }

    private fun addBush(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(list, cx, cz, 26f * scale, baseY, baseY + 18f * scale, Color(0xFF3EC050), Color(0xFF56E868), 7)
        addDome(list, cx, cz, 22f * scale, baseY + 14f * scale, 28f * scale, Color(0xFF48D058), 7)
    }

    private fun addBoulder(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(list, cx, cz, 34f * scale, baseY, baseY + 30f * scale, Color(0xFF75787F), Color(0xFF8F9299), 7)
        addPrism(list, cx + 20f * scale, cz + 12f * scale, 18f * scale, baseY, baseY + 18f * scale, Color(0xFF6D7077), Color(0xFF85888F), 6)
    }

    private fun addIceCrystal(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val ice = themeColor(theme.waterShallowArgb)
        val frost = lighten(sandColor, 0.12f)
        addPrism(list, cx, cz, 16f * scale, baseY, baseY + 46f * scale, ice, frost, 6)
        addPrism(list, cx, cz, 8f * scale, baseY + 46f * scale, baseY + 70f * scale, lighten(ice, 0.12f), frost, 5)
    }

    private fun addIceBoulder(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val snow = sandColor
        val blueShade = sandAltColor
        addPrism(list, cx, cz, 32f * scale, baseY, baseY + 26f * scale, darken(snow, 0.08f), blueShade, 7)
        addPrism(list, cx + 18f * scale, cz + 10f * scale, 16f * scale, baseY, baseY + 16f * scale, darken(snow, 0.14f), blueShade, 6)
    }

    private fun addSnowRock(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val rock = Color(0xFF6A7480)
        val snow = Color(0xFFF4FBFF)
        addPrism(list, cx, cz, 30f * scale, baseY, baseY + 22f * scale, rock, snow, 6)
        addPrism(list, cx + 14f * scale, cz - 8f * scale, 14f * scale, baseY, baseY + 12f * scale, darken(rock, 0.10f), snow, 5)
    }

    private fun addSnowPine(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val trunk = Color(0xFF4A3220)
        val needle = if ((hash % 2).absoluteValue == 0) Color(0xFF1A4A32) else Color(0xFF163C28)
        val needleSide = darken(needle, 0.12f)
        val snow = Color(0xFFF4FBFF)
        // The total height is 78..113 × scale, since `(hash ushr 8) % 36` is 0..35.
        val totalHeight = (78f + ((hash ushr 8) % 36)) * scale
        val trunkHeight = totalHeight * 0.38f
        addPrism(list, cx, cz, 6.5f * scale, baseY, baseY + trunkHeight, trunk, lighten(trunk, 0.08f), sides = 5)

        // The tree has 3 or 4 needle layers, depending on the low bit of the hash.
        val layers = 3 + ((hash % 2).absoluteValue)
        repeat(layers) { layer ->
            val t = layer.toFloat() / (layers - 1).coerceAtLeast(1)
            // Layers span 18%..80% of the total height. The radius shrinks from 28 to 12 × scale
            // and the height from 22 to 16 × scale going up.
            val layerY = baseY + totalHeight * (0.18f + t * 0.62f)
            val radius = (28f - t * 16f) * scale
            val height = (22f - t * 6f) * scale
            addPrism(list, cx, cz, radius, layerY, layerY + height,
                if (layer % 2 == 0) needle else needleSide, snow, sides = 6)
        }

        // A snow cap covers the top 12% of the tree.
        addPrism(list, cx, cz, 7f * scale, baseY + totalHeight * 0.88f,
            baseY + totalHeight, darken(snow, 0.04f), snow, sides = 5)
    }


}
