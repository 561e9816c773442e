/*
 * Builds, once at construction, the static world-space quad list for the active arena layout and
 * its theme, plus a shore-distance grid handed to WaterField. The init block checks the vortex
 * depth against the theme's water, then appends layers in a fixed order: open sea, per-row surface
 * runs, cell boxes, pit dressing, bridge, water dressing, whirlpools, ramps, helipad, vegetation,
 * theme landmarks, icebergs, lighthouse, sailboats and coastal mesas. Most layers end up in small
 * shape helpers that turn centres, radii and heights into WorldQuads, with triangles stored as
 * quads whose last corner repeats. The mutable shaping field is shared build state: shapedAs sets
 * it around a block, plane reads it to choose its subdivision size, and afterwards every quad the
 * block emitted is tagged with that water shaping.
 */
package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.GameConstants
import io.rennetec.game.Obstacle
import io.rennetec.game.Ramp
import io.rennetec.game.Vector2
import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.WaterField
import io.rennetec.render.water.WaterShaping
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Scales each colour channel toward black by the fraction amount, clamped to 0..1, and leaves
 * alpha as copy keeps it. For example red 0.5 darkened by 0.2 becomes 0.4, and any amount of 1 or
 * more yields black.
 */
internal fun Color.darken(amount: Float): Color =
    copy(
        red = (red * (1f - amount)).coerceIn(0f, 1f),
        green = (green * (1f - amount)).coerceIn(0f, 1f),
        blue = (blue * (1f - amount)).coerceIn(0f, 1f),
    )

/**
 * Moves each channel toward white by the fraction amount: red 0.5 lightened by 0.18 becomes 0.5 +
 * 0.5 * 0.18 = 0.59. Amount 0 keeps the colour, amount 1 gives white, and alpha is left as it is.
 */
internal fun Color.lighten(amount: Float): Color {
    return copy(
        red = (red + (1f - red) * amount).coerceIn(0f, 1f),
        green = (green + (1f - green) * amount).coerceIn(0f, 1f),
        blue = (blue + (1f - blue) * amount).coerceIn(0f, 1f),
    )
}

/**
 * An extension and a plain top-level function with the same parameters compile to the same JVM
 * static method, so the plain forms need distinct JVM names; Kotlin call sites still use darken
 * and lighten.
 */
@JvmName("darkenColor")
internal fun darken(color: Color, amount: Float): Color = color.darken(amount)

@JvmName("lightenColor")
internal fun lighten(color: Color, amount: Float): Color = color.lighten(amount)

/**
 * Everything is computed in the constructor; quads and waterField are never rebuilt by this class
 * afterwards.
 */
internal class StaticArenaMesh(obstacles: List<Obstacle>) {
    private val width = GameConstants.ARENA_WIDTH
    private val height = GameConstants.ARENA_HEIGHT
    private val cell = ArenaLayout.CELL
    // The theme is read once here; every colour field below and every theme check in the builders
    // use this snapshot.
    private val theme = ArenaLayout.active.theme
    // Widens the ARGB Int to a Long with only its low 32 bits set, so an opaque colour, whose Int
    // is negative, is not sign-extended before Color reads it.
    private fun themeColor(argb: Int) = Color(argb.toLong() and 0xFFFFFFFFL)
    private val lagoonColor = themeColor(theme.lagoonArgb)
    private val deckColor = themeColor(theme.deckArgb)
    private val pitColor = themeColor(theme.pitArgb)
    private val turfColor = themeColor(theme.turfArgb)
    private val turfAltColor = themeColor(theme.turfAltArgb)
    private val sandColor = themeColor(theme.sandArgb)
    private val sandAltColor = themeColor(theme.sandAltArgb)
    // The whirlpool dish and the tidal-channel wash both reuse the lagoon colour, so they match
    // the lagoon surface runs.
    private val vortexWater = themeColor(theme.lagoonArgb)
    private val currentWash = themeColor(theme.lagoonArgb)
    private val currentArrow = themeColor(theme.waterShallowArgb)
    private val shallowSand = themeColor(theme.waterShallowArgb)
    // The inset bar on large shallows is the shallow-water colour lightened by 18%.
    private val shallowBar = lighten(themeColor(theme.waterShallowArgb), 0.18f)
    // Geyser colours are fixed and do not follow the theme.
    private val geyserPool = Color(0xFF0B3D4AL)
    private val geyserRim = Color(0xFFE7FFFBL)
    private val geyserWell = Color(0xFF2EE0FFL)
    private val geyserEye = Color(0xFFB8FFF8L)
    // Must come before waterField, because Kotlin runs property initialisers in declaration order
    // and WaterField receives this grid.
    private val shoreDistance: Array<IntArray> = buildShoreDistance()
    // Public water sampler built from the shore-distance grid and the cell size.
    val waterField = WaterField(shoreDistance, cell)
    // Uses the default VortexConfig; init checks its depth, and its scales size both the whirlpool
    // dish and the lagoon hole cut out of the surface runs.
    private val vortexConfig = VortexConfig()
    // Current water shaping while building, None outside any shapedAs scope. plane reads it
    // through defaultPlaneCell, so the same call subdivides differently inside and outside a
    // scope.
    private var shaping = WaterShaping.None
    // Assigned once in init; list order is the emission order of the builders.
    val quads: List<WorldQuad>

    init {
        // Fails construction with IllegalArgumentException when the vortex would be deeper than
        // the limit VortexConfig.maximumDepth gives for this theme's water, before any quad is
        // built.
        VortexConfig.maximumDepth(ArenaAtmosphere.water(theme)).let { limit ->
            require(vortexConfig.depth <= limit) {
                "Vortex depth ${vortexConfig.depth} exceeds the $limit the swell leaves under the lagoon"
            }
        }
        // Some builders are extensions using the list as receiver and others receive it
        // explicitly, but all write to this one list in this order.
        quads = buildList {
            addOcean()
            addSurfaceRuns()
            addStonework()
            addPitDressing()
            addCentralBridge(this)
            // Water dressing runs inside a LagoonDressing scope: its planes subdivide at
            // WATER_PLANE_CELL and all its quads are tagged LagoonDressing. Anything inside that
            // already carries another shaping makes shapedAs throw.
            shapedAs(WaterShaping.LagoonDressing) { addWaterDressing(this) }
            // Whirlpool quads already carry Vortex, so they are added outside any scope; inside a
            // scope of another kind they would fail the shapedAs check.
            addWhirlpools(this)
            addRamps(this)
            addHelipad(this)
            addVegetation(this)
            // Each theme-specific landmark builder returns at once for other dressings, so only
            // the active theme's set adds quads.
            addJungleLandmarks(this)
            addArcticLandmarks()
            addDesertLandmarks(this)
            addIcebergs(this)
            addLighthouse(this)
            addSailboats()
            addCoastalMesas()
        }
    }

    // Converts a design-unit length through GameConstants.designToWorld; sizes wrapped in world()
    // below are design units, while bare literals are used as they are.
    private fun world(designUnits: Float) = GameConstants.designToWorld(designUnits)

    private fun MutableList<WorldQuad>.addOcean() {
        // The OpenSea scope makes the ocean plane subdivide at OCEAN_PLANE_CELL (260) and tags
        // those quads OpenSea.
        shapedAs(WaterShaping.OpenSea) { addOceanSurface(this) }
    }

    // Breadth-first distance, in cells, from the shore: water cells beside a non-water
    // cell get 1 and the search spreads inward from there.
    private fun buildShoreDistance(): Array<IntArray> {
        // dist is indexed [column][row]; 0 marks a non-water cell or a water cell not reached yet,
        // which is why visit only accepts zeros.
        val cols = ArenaLayout.COLS
        val rows = ArenaLayout.ROWS
        val dist = Array(cols) { IntArray(rows) }
        val queue = ArrayDeque<Int>()
        for (ix in 0 until cols) {
            for (iz in 0 until rows) {
                // Cells outside the grid count as non-water, so a water cell on the grid border is
                // always a shore cell with distance 1.
                if (water(cols, rows, ix, iz)) {
                    val onShore = !water(cols, rows, ix - 1, iz) || !water(cols, rows, ix + 1, iz) ||
                        !water(cols, rows, ix, iz - 1) || !water(cols, rows, ix, iz + 1)
                    if (onShore) {
                        dist[ix][iz] = 1
                        // Each cell is packed as ix * rows + iz; with 10 rows, cell (3, 7) becomes
                        // 37 and decodes back as 37 / 10 = 3 and 37 % 10 = 7.
                        queue.addLast(ix * rows + iz)
                    }
                }
            }
        }
        // Breadth-first order makes each water cell's value the fewest four-neighbour steps to a
        // shore cell, plus one. Every water region touches land or the grid border, so every water
        // cell ends at 1 or more while non-water cells stay 0.
        while (queue.isNotEmpty()) {
            val key = queue.removeFirst()
            val ix = key / rows
            val iz = key % rows
            val next = dist[ix][iz] + 1
            visit(dist, next, queue, rows, cols, ix - 1, iz)
            visit(dist, next, queue, rows, cols, ix + 1, iz)
            visit(dist, next, queue, rows, cols, ix, iz - 1)
            visit(dist, next, queue, rows, cols, ix, iz + 1)
        }
        return dist
    }

    // Samples the active layout's elevation at any world point, not only at cell centres.
    private fun turfHeightAt(x: Float, z: Float): Float = ArenaLayout.active.turfElevationAt(x, z)

    // True when the cell's centre lies inside a whirlpool's lagoon hole.
    private fun insideWhirlpoolHole(ix: Int, iz: Int): Boolean {
        // No whirlpools means no holes, skipping the per-cell scan.
        if (ArenaLayout.whirlpools.isEmpty()) return false
        // Tests the cell centre: with a cell size of 40, column 2 is checked at x = 100.
        val cx = (ix + 0.5f) * cell
        val cz = (iz + 0.5f) * cell
        return ArenaLayout.whirlpools.any { pool ->
            val dx = cx - pool.centerX
            val dz = cz - pool.centerZ
            // The hole is the pool radius times lagoonHoleScale, while the dish from addWhirlpools
            // uses meshRadiusScale. Squared distances are compared, so no square root is taken.
            val reach = pool.radius * vortexConfig.lagoonHoleScale
            (dx * dx + dz * dz) <= reach * reach
        }
    }

    // Each row is split into runs of cells with an equal surface; every run is emitted
    // as one block under the surface's water shaping.
    private fun MutableList<WorldQuad>.addSurfaceRuns() {
        // A run grows while the next cell's Surface is equal; Surface is a data class, so colour,
        // height and shaping must all match, and turf cells at different elevations split runs. A
        // null cell is skipped alone. Example: Road, Road, Deck on one row gives a lagoon run over
        // columns 0..1 and a deck run over column 2.
        for (iz in 0 until ArenaLayout.ROWS) {
            var ix = 0
            while (ix < ArenaLayout.COLS) {
                val surface = surfaceFor(ix, iz)
                if (surface == null) {
                    ix++
                    continue
                }
                var end = ix
                while (end + 1 < ArenaLayout.COLS && surfaceFor(end + 1, iz) == surface) {
                    end++
                }
                val start = ix
                // Each run is built under its own surface's shaping, Lagoon for road and pit runs
                // and None for deck and turf, which also sets the plane cell size used for it.
                shapedAs(surface.water) { addSurfaceRun(start, end, iz, surface, this) }
                ix = end + 1
            }
        }
    }

    // The flat surface drawn over a cell, or null where the cell gets none.
    private fun surfaceFor(ix: Int, iz: Int): Surface? =
        when (ArenaLayout.cellKinds[ix][iz]) {
            // A road cell inside a whirlpool hole gets no surface, leaving the vortex dish visible
            // there; other road cells are lagoon at height 0.45.
            ArenaLayout.CellKind.Road ->
                if (insideWhirlpoolHole(ix, iz)) null else Surface(lagoonColor, 0.45f, WaterShaping.Lagoon)
            // The deck surface at 0.45 sits above the deck box top of 0.2 laid by addStonework.
            ArenaLayout.CellKind.Deck -> Surface(deckColor, 0.45f, WaterShaping.None)
            // Pits are lagoon water set lower, at 0.3.
            ArenaLayout.CellKind.Pit -> Surface(pitColor, 0.3f, WaterShaping.Lagoon)
            ArenaLayout.CellKind.Turf -> {
                // Height is sampled at the cell centre, so each cell's part of a run is flat even
                // where the elevation field varies inside the cell.
                val y = turfHeightAt(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz))
                val desert = theme.dressing == ArenaTheme.Dressing.Desert
                // Desert turf is always sand; in other themes cells below height 20 turn to sand.
                // Example: height 12 in a tropical theme gives sand, height 30 gives turf. Even
                // rows use the primary shade, odd rows the alternate.
                val color = if (desert || y < 20f) {
                    if (iz % 2 == 0) sandColor else sandAltColor
                } else {
                    if (iz % 2 == 0) turfColor else turfAltColor
                }
                Surface(color, y, WaterShaping.None)
            }
            else -> null
        }

    // Only Deck, the two curb kinds, Parapet and Coast get a box here. The dressing is checked per
    // cell, giving a jungle, desert or default palette for each kind.
    private fun MutableList<WorldQuad>.addStonework() {
        for (ix in 0 until ArenaLayout.COLS) {
            for (iz in 0 until ArenaLayout.ROWS) {
                val x = ix * cell
                val z = iz * cell
                // Checkerboard tone by cell parity.
                val light = (ix + iz) % 2 == 0
                val jungle = theme.dressing == ArenaTheme.Dressing.Jungle
                val desert = theme.dressing == ArenaTheme.Dressing.Desert
                when (ArenaLayout.cellKinds[ix][iz]) {
                    ArenaLayout.CellKind.Deck -> {
                        val deckTop = if (light) Color(0xFF6B4A2CL) else Color(0xFF614225L)
                        // The deck box runs from -12 up to 0.2, just under the 0.45 deck surface
                        // plane, so the plane is the visible top and the box supplies the sides.
                        addBox(this, x, x + cell, z, z + cell, -12f, 0.2f, deckTop, Color(0xFFB98C56L))
                    }
                    ArenaLayout.CellKind.CurbMagenta -> {
                        val dado = if (jungle) {
                            if (light) Color(0xFF2E6A30L) else Color(0xFF245824L)
                        } else if (desert) {
                            if (light) Color(0xFFA05028L) else Color(0xFF8A3C1CL)
                        } else if (light) Color(0xFFB9BDC0L) else Color(0xFFAFB3B6L)
                        val dadoTop = if (jungle) {
                            if (light) Color(0xFF3EC050L) else Color(0xFF3FBE4EL)
                        } else if (desert) {
                            if (light) Color(0xFFE08A48L) else Color(0xFFD4A04AL)
                        } else if (light) Color(0xFFE4E8EAL) else Color(0xFFDBDFE1L)
                        // Curb boxes rise from 0 to the elevation the cell kind declares.
                        addBox(this, x, x + cell, z, z + cell, 0f, ArenaLayout.CellKind.CurbMagenta.elevation, dado, dadoTop)
                    }
                    ArenaLayout.CellKind.CurbStripe -> {
                        val strip = if (jungle) {
                            if (light) Color(0xFF2E7A32L) else Color(0xFF245828L)
                        } else if (desert) {
                            if (light) Color(0xFFC46838L) else Color(0xFFA05028L)
                        } else if (light) Color(0xFF9C6B3CL) else Color(0xFF8A5D33L)
                        val stripTop = if (jungle) Color(0xFF4CD65CL)
                        else if (desert) Color(0xFFE8C070L)
                        else lighten(strip, 0.22f)
                        addBox(this, x, x + cell, z, z + cell, 0f, ArenaLayout.CellKind.CurbStripe.elevation, strip, stripTop)
                    }
                    ArenaLayout.CellKind.Parapet -> {
                        val brickFace = if (jungle) {
                            if (light) Color(0xFF1A3A1CL) else Color(0xFF163818L)
                        } else if (desert) {
                            if (light) Color(0xFF6A3A22L) else Color(0xFF5A2C18L)
                        } else if (light) Color(0xFF5A6468L) else Color(0xFF525C60L)
                        val brickTop = if (jungle) {
                            if (light) Color(0xFF2E6A30L) else Color(0xFF3A9A3CL)
                        } else if (desert) {
                            if (light) Color(0xFFC46838L) else Color(0xFFA05028L)
                        } else if (light) Color(0xFF8B9490L) else Color(0xFF828B87L)
                        // Parapets start at -8, below the 0.45 lagoon level, so their sides reach
                        // into the water.
                        addBox(this, x, x + cell, z, z + cell, -8f,
                            ArenaLayout.CellKind.Parapet.elevation, brickFace, brickTop)
                    }
                    ArenaLayout.CellKind.Coast -> {
                        val coastFace = if (jungle) {
                            if (light) Color(0xFF1E4A24L) else Color(0xFF163818L)
                        } else if (desert) {
                            if (light) Color(0xFFB87838L) else Color(0xFFA06828L)
                        } else if (light) Color(0xFF5E6A6EL) else Color(0xFF556164L)
                        val coastTop = if (jungle) {
                            if (light) Color(0xFF3EC050L) else Color(0xFF2E9A3CL)
                        } else if (desert) {
                            if (light) Color(0xFFE8C878L) else Color(0xFFD4A04AL)
                        } else if (light) Color(0xFF9AA39FL) else Color(0xFF909992L)
                        // Coast boxes start at -22, below the ocean plane at -20, so their sides
                        // meet the sea with no gap.
                        addBox(this, x, x + cell, z, z + cell, -22f,
                            ArenaLayout.CellKind.Coast.elevation, coastFace, coastTop)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun MutableList<WorldQuad>.addPitDressing() {
        // Pit rectangles use x for world x and y for world z.
        for (pit in ArenaLayout.hazardPits) {
            val x0 = pit.x; val z0 = pit.y
            val x1 = pit.x + pit.width; val z1 = pit.y + pit.height
            val bridge = ArenaLayout.centralBridge
            // Only the water planes are shaped LagoonDressing; the corner plates below are built
            // outside that scope and keep shaping None.
            shapedAs(WaterShaping.LagoonDressing) {
                addPitDressingPlanes(bridge, x0, x1, z0, z1, this)
            }
            // Two-tone plates at the pit's four corners.
            val corners = listOf(x0 to z0, x1 - world(56f) to z0, x0 to z1 - world(24f), x1 - world(56f) to z1 - world(24f))
            // Even indices start red and odd ones white; with the order near-left, near-right,
            // far-left, far-right, diagonally opposite corners match. Each group is two 28-unit
            // boxes 22 high, tops lightened 10%.
            corners.forEachIndexed { i, (cx, cz) ->
                val plateA = if (i % 2 == 0) Color(0xFFE8404EL) else Color(0xFFF2F5F7L)
                val plateB = if (i % 2 == 0) Color(0xFFF2F5F7L) else Color(0xFFE8404EL)
                addBox(this, cx, cx + world(28f), cz, cz + world(24f), 0f, 22f, plateA, lighten(plateA, 0.1f))
                addBox(this, cx + world(28f), cx + world(56f), cz, cz + world(24f), 0f, 22f, plateB, lighten(plateB, 0.1f))
            }
        }
    }

    // Central bridge: an arch of brick segments with soffit, crown and side faces.
    private fun addCentralBridge(quads: MutableList<WorldQuad>) {
        // A disabled bridge adds nothing.
        val bridge = ArenaLayout.centralBridge
        if (!bridge.enabled) return
        val z0 = bridge.spanStartZ
        val z1 = bridge.spanEndZ
        // Twelve segments sweep the angle from pi down to 0; segments/2 is 6, so segments 5 and 6,
        // the two at the top, get the keystone colour.
        val segments = 12
        val brick = Color(0xFFB56A48)
        val brickAlt = Color(0xFF9A5138)
        val soffit = Color(0xFF7A3E2C)
        val crown = Color(0xFFC4815C)
        val keystone = Color(0xFFD4A574)

        for (i in 0 until segments) {
            val (innerX0, innerY0) = innerBridgePoint(segments, bridge, i)
            val (innerX1, innerY1) = innerBridgePoint(segments, bridge, i + 1)
            val (outerX0, outerY0) = outerBridgePoint(segments, bridge, i)
            val (outerX1, outerY1) = outerBridgePoint(segments, bridge, i + 1)
            val isCrown = i == segments / 2 || i == segments / 2 - 1
            val face = if (isCrown) keystone else if (i % 2 == 0) brick else brickAlt

            // Each segment adds four quads: the soffit along the inner curve, the crown along the
            // outer curve, the front face at z0 and a 12% darker back face at z1. The soffit lists
            // its corners in the opposite turn to the crown, so their windings are opposite.
            quads += WorldQuad(Vec3(innerX0, innerY0, z0), Vec3(innerX0, innerY0, z1), Vec3(innerX1, innerY1, z1), Vec3(innerX1, innerY1, z0), soffit)
            quads += WorldQuad(
                Vec3(outerX0, outerY0, z1), Vec3(outerX0, outerY0, z0), Vec3(outerX1, outerY1, z0), Vec3(outerX1, outerY1, z1),
                if (i % 2 == 0) crown else darken(crown, 0.08f)
            )
            quads += WorldQuad(Vec3(innerX0, innerY0, z0), Vec3(innerX1, innerY1, z0), Vec3(outerX1, outerY1, z0), Vec3(outerX0, outerY0, z0), face)
            quads += WorldQuad(Vec3(innerX1, innerY1, z1), Vec3(innerX0, innerY0, z1), Vec3(outerX0, outerY0, z1), Vec3(outerX1, outerY1, z1), darken(face, 0.12f))
        }
    }

    // Ground flank at cx: soft slick lobes along the run, with chop streaks on both sides.
    private fun addGroundFlank(quads: MutableList<WorldQuad>, cx: Float) {
        // Nine slick lobes sit evenly along the run from design z 1565 to 2185: lobe 0 is at 1565
        // + 620 * 0.5 / 9, about 1599.4 design units. Each lobe's radius along z is 78% of one
        // ninth of the run.
        val slick = Color(0x3AD9F7FF)
        val chop = Color(0x2EF2FEFF)
        val runStart = world(1565f)
        val runEnd = world(2185f)
        val lobes = 9
        for (index in 0 until lobes) {
            // Multiplication binds tighter than xor, so this is (cx * 73856093) xor (index *
            // 19349663), wrapping on overflow; the same cx and index always give the same hash.
            // Its bit fields, such as (hash ushr 9) and 0xf, give an x offset of -7..8 design
            // units, a width of 74..89 and a turn of about -0.11..0.11 radians.
            val hash = cx.toInt() * 73856093 xor index * 19349663
            val z = runStart + (runEnd - runStart) * (index + 0.5f) / lobes
            addSoftEllipse(quads,
                cx + world(((hash ushr 9 and 0xf) - 7).toFloat()), z,
                world(74f + (hash ushr 3 and 0xf)), (runEnd - runStart) / lobes * 0.78f, 0.7f, slick, 12,
                ((hash ushr 21 and 0xf) / 15f - 0.5f) * 0.22f,
            )
        }
        // Eleven chop positions, each with a streak 72 design units to either side; the jitter is
        // multiplied by side, so each pair is mirrored about cx. Streak length is 28..59 design
        // units.
        for (index in 0 until 11) {
            val hash = cx.toInt() * 73856093 xor index * 19349663
            val z = world(1565f) + (world(2185f) - world(1565f)) * (index + 0.5f) / 11f
            val length = world(28f + (hash ushr 7 and 0x1f))
            listOf(-1f, 1f).forEach { side ->
                val jitter = world(((hash ushr 13 and 0xf) - 7).toFloat()) * side
                addSoftEllipse(quads,
                    cx + side * world(72f) + jitter, z, world(7f), length * 0.5f, 0.74f, chop,
                    turn = ((hash ushr 19 and 0xf) / 15f - 0.5f) * 0.35f,
                )
            }
        }
    }

    // Road paint: four translucent sand shoal banks.
    private fun addRoadPaint(quads: MutableList<WorldQuad>) {
        // addShoalBank sets its own alpha, 0.30 or 0.22, on each ellipse, so only the colour
        // channels of this sand tint reach the quads.
        val shoal = sandColor.copy(alpha = 0.56f)

        // Bank origins are in design units; the last argument is how many ellipse pairs each bank
        // gets.
        addShoalBank(quads, shoal, world(2080f), world(1190f), 6)
        addShoalBank(quads, shoal, world(3620f), world(1430f), 6)
        addShoalBank(quads, shoal, world(1260f), world(2020f), 5)
        addShoalBank(quads, shoal, world(4460f), world(1950f), 5)
    }

    // Boost pads: soft wash, rounded pad, inner plate and four chevrons.
    private fun addBoostPads(quads: MutableList<WorldQuad>) {
        // Pad rectangles use y as world z.
        for (pad in ArenaLayout.boostPads) {
            val x0 = pad.x
            val z0 = pad.y
            val x1 = pad.x + pad.width
            val z1 = pad.y + pad.height
            // Layers stack by height so each draws over the one beneath: a wash at 12.4 reaching
            // 22 design units past the pad, the pad at 13.1, an inner plate inset 14 at 13.6 and
            // chevrons at 14.2. The wash uses addSoftPolygon, so its outer skirt carries fade
            // values.
            addSoftPolygon(quads, roundedRectRing(x0 - world(22f), x1 + world(22f), z0 - world(22f), z1 + world(22f), 12.4f, world(52f)), 12.4f, Color(0x8A2FBE5C))
            addPolygonTop(quads, roundedRectRing(x0, x1, z0, z1, 13.1f, world(32f)), 13.1f, Color(0xFF1FD65A))
            addPolygonTop(quads, roundedRectRing(x0 + world(14f), x1 - world(14f), z0 + world(14f), z1 - world(14f), 13.6f, world(26f)), 13.6f, Color(0xFF4CFF78))
            val chevronCount = 4
            // The four chevrons share the pad width minus 80 design units; the first tip sits 52
            // design units in from the edge opposite the pointing direction and the rest step the
            // way the pad points.
            val span = (pad.width - world(80f)) / chevronCount
            for (index in 0 until chevronCount) {
                val tipX = if (pad.pointsPositiveX) x0 + world(52f) + span * index else x1 - world(52f) - span * index
                // Chevron arms reach half the pad depth less 26 design units to each side of the
                // centre line.
                chevron(quads, tipX, (z0 + z1) * 0.5f, (z1 - z0) * 0.5f - world(26f), pad.pointsPositiveX, Color(0xFFF5FFE8), 14.2f)
            }
        }
    }

    private fun chevron(quads: MutableList<WorldQuad>, tipX: Float, centerZ: Float, span: Float, pointsPositiveX: Boolean, color: Color, y: Float) {
        // back and thickness flip sign with the direction so the V always points along its
        // heading. Arms reach 46 design units back from the tip and span to each side of centreZ;
        // each is 22 design units thick along x, all at height y.
        val back = if (pointsPositiveX) -world(46f) else world(46f)
        val thickness = if (pointsPositiveX) -world(22f) else world(22f)
        quads += WorldQuad(Vec3(tipX, y, centerZ), Vec3(tipX + back, y, centerZ - span), Vec3(tipX + back + thickness, y, centerZ - span), Vec3(tipX + thickness, y, centerZ), color)
        quads += WorldQuad(Vec3(tipX, y, centerZ), Vec3(tipX + thickness, y, centerZ), Vec3(tipX + back + thickness, y, centerZ + span), Vec3(tipX + back, y, centerZ + span), color)
    }

    // Ramp decks: a sloped top, four sides down to the bridge surface and a raised lip strip.
    private fun addRamps(quads: MutableList<WorldQuad>) {
        // Ramp rectangles use y as world z.
        for (ramp in ArenaLayout.ramps) {
            val x0 = ramp.x
            val z0 = ramp.y
            val x1 = ramp.x + ramp.width
            val z1 = ramp.y + ramp.height
            // The ramp stands on the bridge surface sampled at its centre; every corner height is
            // that base plus the ramp's own surface height there.
            val base = ArenaLayout.centralBridge.surfaceHeightAt(Vector2(ramp.centerX, ramp.centerZ))
            fun top(x: Float, z: Float): Float = rampTop(base, ramp, x, z)
            val corners = listOf(x0 to z0, x1 to z0, x1 to z1, x0 to z1)
            quads += WorldQuad(
                Vec3(x0, top(x0, z0), z0),
                Vec3(x1, top(x1, z0), z0),
                Vec3(x1, top(x1, z1), z1),
                Vec3(x0, top(x0, z1), z1), RAMP_DECK,
            )
            // Wall k joins corner k to the next corner, wrapping after the fourth, from base
            // height up to the deck top, so the four walls close the ramp.
            for ((k, corner) in corners.withIndex()) {
                val next = corners[(k + 1) % corners.size]
                quads += WorldQuad(
                    Vec3(corner.first, base, corner.second),
                    Vec3(next.first, base, next.second),
                    Vec3(next.first, top(next.first, next.second), next.second),
                    Vec3(corner.first, top(corner.first, corner.second), corner.second), RAMP_SIDE,
                )
            }
            // The lip covers the band that ramp.slice returns for LIP_BAND to 1 and follows the
            // deck slope, lifted by LIP_LIFT (0.5) so it does not share a plane with the deck.
            val lip = ramp.slice(LIP_BAND, 1f)
            quads += WorldQuad(
                Vec3(lip.x, top(lip.x, lip.y) + LIP_LIFT, lip.y),
                Vec3(lip.x + lip.width, top(lip.x + lip.width, lip.y) + LIP_LIFT, lip.y),
                Vec3(lip.x + lip.width, top(lip.x + lip.width, lip.y + lip.height) + LIP_LIFT, lip.y + lip.height),
                Vec3(lip.x, top(lip.x, lip.y + lip.height) + LIP_LIFT, lip.y + lip.height), RAMP_LIP,
            )
        }
    }

    // Whirlpools: one vortex dish per pool, scaled by the vortex config.
    private fun addWhirlpools(quads: MutableList<WorldQuad>) {
        val vortex = vortexConfig
        for (pool in ArenaLayout.whirlpools) {
            // The dish radius uses meshRadiusScale while the hole cut from the road surface uses
            // lagoonHoleScale; the two scales together decide how the dish meets the surface.
            vortexDish(quads, pool.centerX, pool.centerZ, pool.radius * vortex.meshRadiusScale, vortex, pool.clockwise)
        }
    }

    // Whirlpool dish: one quad per ring and spoke, each with UVs for the vortex shading.
    private fun vortexDish(quads: MutableList<WorldQuad>, centerX: Float, centerZ: Float, outerRadius: Float, vortex: VortexConfig, clockwise: Boolean) {
        // Ring 0 has radius 0, so the innermost quad of each spoke has two corners at the centre
        // and draws as a triangle.
        fun point(ring: Int, spoke: Int): Vec3 = vortexPoint(vortex, centerX, outerRadius, centerZ, ring, spoke)

        fun uv(ring: Int, spoke: Int): Vec2f = vortexUv(vortex, outerRadius, clockwise, ring, spoke)

        // The last spoke reaches index vortex.spokes, which lands at angle 2*pi, the same place as
        // spoke 0, but its UV turn is 1 rather than 0, so texture coordinates do not jump back
        // across that seam.
        for (s in 0 until vortex.spokes) {
            for (r in 0 until vortex.rings) {
                val p00 = point(r, s + 1)
                val p10 = point(r + 1, s + 1)
                val p11 = point(r + 1, s)
                val p01 = point(r, s)
                // Tagged Vortex directly rather than through shapedAs; the UVs follow the same
                // corner order as the positions.
                quads += WorldQuad(
                    p00,
                    p10,
                    p11,
                    p01,
                    vortexWater,
                    water = WaterShaping.Vortex,
                    uv = listOf(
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
        // Channels use y as world z. The wash floor is at 0.24; chevrons are added only when the
        // heading has an x component, so a purely z-facing current gets the floor alone.
        for (flow in ArenaLayout.currents) {
            plane(quads, flow.x, flow.x + flow.width, flow.y, flow.y + flow.height, 0.24f, currentWash)
            if (flow.heading.dx != 0f) {
                val count = 5
                // Five chevrons share the width minus 120 design units, starting 70 in from the
                // upstream edge and stepping downstream at height 10.8.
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
        // Reefs use y as world z; the sand floor sits at 0.18.
        for (reef in ArenaLayout.shallows) {
            plane(quads, reef.x, reef.x + reef.width, reef.y, reef.y + reef.height, 0.18f, shallowSand)
            val inset = world(40f)
            // The bar is inset 40 design units on every side and only added when both sides exceed
            // 80, so its rectangle never inverts; it sits at 0.22, above the floor.
            if (reef.width > inset * 2f && reef.height > inset * 2f) {
                plane(quads,
                    reef.x + inset, reef.x + reef.width - inset, reef.y + inset,
                    reef.y + reef.height - inset, 0.22f, shallowBar,
                )
            }
        }
    }

    // Geyser vents: pool, rim ring, well and eye, stacked slightly apart.
    private fun addGeyserVents(quads: MutableList<WorldQuad>) {
        // Pool, rim, well and eye rise in steps of 0.6, 0.3 and 0.3 above 11.2 so each layer
        // covers the one before; radii are 1.18, 0.55 to 1.18, 0.48 and 0.18 times the geyser
        // radius.
        for (geyser in ArenaLayout.geysers) {
            val y = 11.2f
            addDisc(quads, geyser.centerX, geyser.centerZ, geyser.radius * 1.18f, y, geyserPool)
            addRingFlat(quads, geyser.centerX, geyser.centerZ, geyser.radius * 0.55f, geyser.radius * 1.18f, y + 0.6f, geyserRim)
            addDisc(quads, geyser.centerX, geyser.centerZ, geyser.radius * 0.48f, y + 0.9f, geyserWell)
            addDisc(quads, geyser.centerX, geyser.centerZ, geyser.radius * 0.18f, y + 1.2f, geyserEye)
        }
    }

    // Helipad: an H on a disc inside a ring.
    private fun addHelipad(quads: MutableList<WorldQuad>) {
        // Sizes are design units: a disc of radius 175 at 28.5, a ring from 138 to 156, and an H
        // of two 22-wide uprights between 40 and 62 either side of centre plus an 80 by 24
        // crossbar. The marks sit 0.12 and 0.14 above the disc so they do not share its plane.
        val cx = ArenaLayout.helipadCenter.x
        val cz = ArenaLayout.helipadCenter.y
        val y = 28.5f
        addDisc(quads, cx, cz, world(175f), y, Color(0xFF6E737D))
        addRingFlat(quads, cx, cz, world(138f), world(156f), y + 0.12f, Color(0xFFF2F5F7))
        plane(quads, cx - world(62f), cx - world(40f), cz - world(58f), cz + world(58f), y + 0.14f, Color(0xFFF2F5F7))
        plane(quads, cx + world(40f), cx + world(62f), cz - world(58f), cz + world(58f), y + 0.14f, Color(0xFFF2F5F7))
        plane(quads, cx - world(40f), cx + world(40f), cz - world(12f), cz + world(12f), y + 0.14f, Color(0xFFF2F5F7))
    }

    private fun addVegetation(list: MutableList<WorldQuad>) {
        // Plants are kept 300 design units from the helipad and 210 from the last pod's centre,
        // where addLighthouse builds.
        val helipad = ArenaLayout.helipadCenter
        val lighthouse = ArenaLayout.pods.lastOrNull()?.blob
        val helipadClearance = world(300f)
        val lighthouseClearance = world(210f)
        for (ix in 0 until ArenaLayout.COLS) for (iz in 0 until ArenaLayout.ROWS) {
            val kind = ArenaLayout.cellKinds[ix][iz]
            // Besides Turf, jungle dressing also plants Coast and both curb kinds, and desert
            // dressing also plants Coast; every other kind is skipped.
            val jungleGround = theme.dressing == ArenaTheme.Dressing.Jungle && (kind == ArenaLayout.CellKind.Turf ||
                kind == ArenaLayout.CellKind.Coast || kind == ArenaLayout.CellKind.CurbMagenta ||
                kind == ArenaLayout.CellKind.CurbStripe)
            val desertGround = theme.dressing == ArenaTheme.Dressing.Desert &&
                (kind == ArenaLayout.CellKind.Turf || kind == ArenaLayout.CellKind.Coast)
            if (kind != ArenaLayout.CellKind.Turf && !jungleGround && !desertGround) continue
            // Per-cell hash gives a stable jitter, scale and prop choice for each cell.
            val hash = (ix * 73856093) xor (iz * 19349663)
            // ushr makes the shifted hash non-negative, so the remainder is 0..20 and the jitter
            // is -10..10 world units, added without world().
            val x = ArenaLayout.cellCenterX(ix) + ((hash ushr 4) % 21 - 10)
            val z = ArenaLayout.cellCenterZ(iz) + ((hash ushr 9) % 21 - 10)
            val dxHelipad = x - helipad.x
            val dzHelipad = z - helipad.y
            // Squared distances are compared, so no square root is needed.
            if (dxHelipad * dxHelipad + dzHelipad * dzHelipad < helipadClearance * helipadClearance) continue
            if (lighthouse != null) {
                val dxLight = x - lighthouse.centerX
                val dzLight = z - lighthouse.centerZ
                if (dxLight * dxLight + dzLight * dzLight < lighthouseClearance * lighthouseClearance) continue
            }
            // Turf plants stand on the elevation at the jittered point; other kinds use their
            // fixed elevation.
            val baseY = if (kind == ArenaLayout.CellKind.Turf) turfHeightAt(x, z) else kind.elevation
            // (hash ushr 16) is non-negative, so the scale falls in 0.85..1.19.
            val scale = 0.85f + ((hash ushr 16) % 35) / 100f
            // Within each branch the first matching test wins, so a cell gets at most one prop. %
            // on a negative hash gives a negative remainder, hence absoluteValue; mod is never
            // negative, so tests such as mod(17) == 3 work for either sign.
            when (theme.dressing) {
                // Tropical: a palm when the hash is a multiple of 11, otherwise a bush when
                // hash.mod(17) is 3.
                ArenaTheme.Dressing.Tropical ->
                    if ((hash % 11).absoluteValue == 0) addPalm(list, x, z, baseY, scale, hash)
                    else if (hash.mod(17) == 3) addBush(list, x, z, baseY, scale)
                ArenaTheme.Dressing.Magma ->
                    if ((hash % 23).absoluteValue == 0) addBasalt(list, x, z, baseY, scale)
                    else if (hash.mod(29) == 3) addEmberRock(list, x, z, baseY, scale)
                ArenaTheme.Dressing.Jungle -> {
                    // Rock pits are limited to inland kinds, so Coast cells never get one.
                    val inland = kind == ArenaLayout.CellKind.Turf || kind == ArenaLayout.CellKind.CurbMagenta ||
                        kind == ArenaLayout.CellKind.CurbStripe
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
                    // Oasis plants need the jittered point within 160 design units of the plaza by
                    // its distanceTo.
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
                    // The first pod serves as glacier and the third as forest; either may be
                    // missing.
                    val glacier = ArenaLayout.pods.firstOrNull()?.blob
                    val forest = ArenaLayout.pods.getOrNull(2)?.blob
                    val nearGlacier = glacier != null && glacier.distanceTo(x, z) < world(90f)
                    val inForest = forest != null && forest.distanceTo(x, z) < world(120f)
                    when {
                        // && binds tighter than ||: a pine needs no glacier within 90 design units
                        // and either a forest spot with hash % 3 == 0 or any spot with hash % 6 ==
                        // 0, and forest pines are 18% larger. Spots near the glacier fall through
                        // to crystals, boulders or rocks.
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
        // (hash ushr 21) is 0..2047, so the lean angle is 0..6.27 radians, nearly a full turn; it
        // also sets where the first frond points.
        val lean = (hash ushr 21) % 628 / 100f
        // Five segments of 32 * scale put the trunk top 160 * scale above baseY.
        val trunkHeight = 32f * scale
        val leanX = cos(lean) * (7f * scale)
        val leanZ = sin(lean) * (7f * scale)
        val segments = 5
        // Segment s spans s to s + 1 trunk heights, shifted by s lean steps of 7 * scale, with
        // radius (12 - 1.6s) * scale; at scale 1 segment 2 runs from 64 to 96 with radius 8.8.
        repeat(segments) { s ->
            val t = s.toFloat()
            addPrism(list, cx + leanX * t, cz + leanZ * t, (12f - t * 1.6f) * scale,
                baseY + t * trunkHeight, baseY + (t + 1f) * trunkHeight, darken(bark, 0.10f), bark, 6)
        }
        val topX = cx + leanX * segments
        val topZ = cz + leanZ * segments
        val topY = baseY + segments * trunkHeight
        val fronds = 8
        // Eight fronds a quarter-pi apart, each two double-sided blades: the first rises to 52 *
        // scale at half length, the second falls to 8 * scale at the full 78 * scale. Width goes
        // from 35% at the base to full at the middle to 45% at the tip.
        for (f in 0 until fronds) {
            val angle = lean + f * (PI * 2.0).toFloat() / fronds
            val dirX = cos(angle)
            val dirZ = sin(angle)
            val frondLen = 78f * scale
            val width = 14f * scale
            // (-dirZ, dirX) is the frond direction turned a quarter turn, used to give the blade
            // width.
            val sideX = -dirZ * width
            val sideZ = dirX * width
            val greenShade = if (f % 2 == 0) Color(0xFF3FBE4E) else Color(0xFF4CD65C)
            addPalmBlade(list,
                Vec3(topX + sideX * 0.35f, topY + 6f * scale, topZ + sideZ * 0.35f),
                Vec3(topX - sideX * 0.35f, topY + 6f * scale, topZ - sideZ * 0.35f),
                Vec3(topX + dirX * frondLen * 0.5f - sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f - sideZ),
                Vec3(topX + dirX * frondLen * 0.5f + sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f + sideZ),
                greenShade)
            addPalmBlade(list,
                Vec3(topX + dirX * frondLen * 0.5f + sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f + sideZ),
                Vec3(topX + dirX * frondLen * 0.5f - sideX, topY + 52f * scale, topZ + dirZ * frondLen * 0.5f - sideZ),
                Vec3(topX + dirX * frondLen + sideX * 0.45f, topY + 8f * scale, topZ + dirZ * frondLen + sideZ * 0.45f),
                Vec3(topX + dirX * frondLen - sideX * 0.45f, topY + 8f * scale, topZ + dirZ * frondLen - sideZ * 0.45f),
                darken(greenShade, 0.10f))
        }
        // A short collar and a dome cap the crown where the fronds meet.
        addPrism(list, topX, topZ, 9f * scale, topY - 8f * scale, topY + 3f * scale, Color(0xFF6E4A28), Color(0xFF805932), 6)
        addDome(list, topX, topZ, 22f * scale, topY + 6f * scale, 28f * scale, Color(0xFF37AE46), 8)
    }

    private fun addBush(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // A seven-sided mound 18 * scale high with a dome starting at 14 * scale, so the two
        // overlap.
        addPrism(list, cx, cz, 26f * scale, baseY, baseY + 18f * scale, Color(0xFF3EC050), Color(0xFF56E868), 7)
        addDome(list, cx, cz, 22f * scale, baseY + 14f * scale, 28f * scale, Color(0xFF48D058), 7)
    }

    private fun addBoulder(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // A large prism plus a smaller one offset 20 by 12 * scale.
        addPrism(list, cx, cz, 34f * scale, baseY, baseY + 30f * scale, Color(0xFF75787F), Color(0xFF8F9299), 7)
        addPrism(list, cx + 20f * scale, cz + 12f * scale, 18f * scale, baseY, baseY + 18f * scale, Color(0xFF6D7077), Color(0xFF85888F), 6)
    }

    private fun addIceCrystal(list: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // Colours come from the theme: shallow-water ice and a frost top from the sand colour
        // lightened 12%.
        val ice = themeColor(theme.waterShallowArgb)
        val frost = lighten(sandColor, 0.12f)
        // A six-sided column up to 46 * scale and a five-sided tip up to 70 * scale.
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
        // (hash ushr 8) % 36 is 0..35, so the tree is 78..113 tall at scale 1 and the trunk takes
        // 38% of it.
        val totalHeight = (78f + ((hash ushr 8) % 36)) * scale
        val trunkHeight = totalHeight * 0.38f
        addPrism(list, cx, cz, 6.5f * scale, baseY, baseY + trunkHeight, trunk, lighten(trunk, 0.08f), sides = 5)

        // Three or four needle layers, by the hash's parity.
        val layers = 3 + ((hash % 2).absoluteValue)
        repeat(layers) { layer ->
            val t = layer.toFloat() / (layers - 1).coerceAtLeast(1)
            val layerY = baseY + totalHeight * (0.18f + t * 0.62f)
            val radius = (28f - t * 16f) * scale
            val height = (22f - t * 6f) * scale
            addPrism(list, cx, cz, radius, layerY, layerY + height,
                if (layer % 2 == 0) needle else needleSide, snow, sides = 6)
        }

        // A snow tip covers the top 12% of the tree.
        addPrism(list, cx, cz, 7f * scale, baseY + totalHeight * 0.88f,
            baseY + totalHeight, darken(snow, 0.04f), snow, sides = 5)
    }

    private fun addWreckTimber(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val timber = darken(deckColor, 0.18f)
        // hash % 2 is 0 for even hashes of either sign, giving a +10 * scale offset; odd hashes
        // give -8 * scale.
        val lean = if (hash % 2 == 0) 10f * scale else -8f * scale
        addPrism(quads, cx, cz, radius = 10f * scale, minY = baseY, maxY = baseY + 58f * scale, side = timber, top = lighten(timber, 0.1f), sides = 6)
        addPrism(quads, cx + lean, cz + 6f * scale, radius = 22f * scale, minY = baseY, maxY = baseY + 14f * scale, side = darken(timber, 0.1f), top = timber, sides = 5)
    }

    private fun addDeadBush(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // Two stacked prisms in the theme's turf colours.
        addPrism(quads, cx, cz, radius = 22f * scale, minY = baseY, maxY = baseY + 20f * scale, side = turfColor, top = turfAltColor, sides = 6)
        addPrism(quads, cx, cz, radius = 12f * scale, minY = baseY + 20f * scale, maxY = baseY + 30f * scale, side = darken(turfAltColor, 0.08f), top = turfColor, sides = 6)
    }

    private fun addDarkBoulder(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 34f * scale, minY = baseY, maxY = baseY + 28f * scale, side = sandColor, top = lighten(sandAltColor, 0.08f), sides = 7)
        addPrism(quads, cx + 18f * scale, cz + 10f * scale, radius = 16f * scale, minY = baseY, maxY = baseY + 16f * scale, side = sandAltColor, top = sandColor, sides = 6)
    }

    private fun addBasalt(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // Both layers use the theme's sand colour, lightened or darkened.
        val rock = sandColor
        addPrism(quads, cx, cz, radius = 30f * scale, minY = baseY, maxY = baseY + 32f * scale, side = rock, top = lighten(rock, 0.1f), sides = 7)
        addPrism(quads, cx + 16f * scale, cz + 10f * scale, radius = 16f * scale, minY = baseY, maxY = baseY + 16f * scale, side = darken(rock, 0.08f), top = rock, sides = 6)
    }

    private fun addEmberRock(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        val rock = sandColor
        // A stone base with a small cap in the theme's sun colour.
        val ember = themeColor(theme.sunArgb)
        addPrism(quads, cx, cz, radius = 28f * scale, minY = baseY, maxY = baseY + 24f * scale, side = rock, top = lighten(rock, 0.08f), sides = 6)
        addPrism(quads, cx, cz, radius = 10f * scale, minY = baseY + 24f * scale, maxY = baseY + 32f * scale, side = darken(ember, 0.12f), top = ember, sides = 5)
    }

    private fun addBroadleaf(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val stem = Color(0xFF8A6238)
        val leaf = if (hash % 2 == 0) Color(0xFF3FBE4E) else Color(0xFF2E9A3C)
        addPrism(quads, cx, cz, radius = 7f * scale, minY = baseY, maxY = baseY + 22f * scale, side = stem, top = lighten(stem, 0.08f), sides = 5)
        // Bearing is 0..6.27 radians from hash bits; the second blade is turned 2.2 radians from
        // the first and is shorter and lower.
        val bearing = (hash ushr 21) % 628 / 100f
        addBroadleafBlade(scale, cx, baseY, cz, quads, leaf, bearing, reach = 62f * scale, lift = 38f * scale)
        addBroadleafBlade(scale, cx, baseY, cz, quads, leaf, bearing + 2.2f, reach = 54f * scale, lift = 32f * scale)
        addDome(quads, cx, cz, radius = 16f * scale, baseY = baseY + 18f * scale, height = 14f * scale, side = Color(0xFF37AE46), sides = 6)
    }

    private fun addFern(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val green = if (hash % 2 == 0) Color(0xFF48D058) else Color(0xFF3EC050)
        addPrism(quads, cx, cz, radius = 5f * scale, minY = baseY, maxY = baseY + 10f * scale, side = Color(0xFF8A6238), top = Color(0xFF8A6238), sides = 5)
        val fronds = 5
        // Five fronds spaced evenly from a hash-based bearing; each is a triangle from a short
        // base edge up to a tip 34 * scale out and 28 * scale above baseY.
        val bearing = (hash ushr 18) % 628 / 100f
        for (index in 0 until fronds) {
            val angle = bearing + index * (kotlin.math.PI.toFloat() * 2f) / fronds
            val outX = cos(angle)
            val outZ = sin(angle)
            val reach = 34f * scale
            val p0 = Vec3(cx, baseY + 8f * scale, cz)
            val p1 = Vec3(cx + outX * 6f * scale, baseY + 8f * scale, cz + outZ * 6f * scale)
            val p2 = Vec3(cx + outX * reach, baseY + 28f * scale, cz + outZ * reach)
            // The triangle is emitted in both windings so it shows from either side; the repeated
            // corner makes each quad a triangle.
            quads += WorldQuad(p0, p1, p2, p2, green)
            quads += WorldQuad(p2, p1, p0, p0, green)
        }
    }

    private fun addTropicalFlower(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        // The bloom starts 2 * scale below the stem top so the two overlap.
        addPrism(quads, cx, cz, radius = 4f * scale, minY = baseY, maxY = baseY + 26f * scale, side = Color(0xFF8A6238), top = Color(0xFF3EC050), sides = 5)
        addPrism(quads, cx, cz, radius = 9f * scale, minY = baseY + 24f * scale, maxY = baseY + 34f * scale, side = Color(0xFFE94F61), top = Color(0xFFF47A86), sides = 5)
    }

    private fun addMossBoulder(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float) {
        addPrism(quads, cx, cz, radius = 32f * scale, minY = baseY, maxY = baseY + 26f * scale, side = Color(0xFF75787F), top = Color(0xFF8F9299), sides = 7)
        // A moss cap overlaps the upper part of the boulder, offset 8 by 6 * scale.
        addPrism(quads, cx + 8f * scale, cz + 6f * scale, radius = 18f * scale, minY = baseY + 18f * scale, maxY = baseY + 28f * scale, side = Color(0xFF3EC050), top = Color(0xFF48D058), sides = 6)
    }

    private fun addRockPit(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        val rim = Color(0xFF75787F)
        val rimDark = Color(0xFF6D7077)
        val floor = Color(0xFF2E6A30)
        val moss = Color(0xFF3EC050)
        val radius = 40f * scale
        // The floor disc sits 1.4 * scale above baseY at 72% of the pit radius, inside the rim
        // rocks.
        addDisc(quads, cx, cz, radius * 0.72f, baseY + 1.4f * scale, floor)
        val rocks = 7
        val rimH = 18f * scale
        for (index in 0 until rocks) {
            // Seven rocks at even angles plus a shared hash offset of 0..0.76 radians; distance,
            // size and height cycle with the index, so rock 2 sits at 100% of the radius with size
            // 19 * scale.
            val angle = index * (kotlin.math.PI.toFloat() * 2f) / rocks + ((hash ushr 8) % 20) * 0.04f
            val reach = radius * (0.88f + (index % 3) * 0.06f)
            val px = cx + cos(angle) * reach
            val pz = cz + sin(angle) * reach
            val size = (13f + (index % 3) * 3f) * scale
            addPrism(quads, px, pz, radius = size, minY = baseY, maxY = baseY + rimH + (index % 2) * 5f * scale, side = if (index % 2 == 0) rim else rimDark, top = moss, sides = 6)
        }
        // Plants stand on the raised floor, scaled below the pit's own scale.
        addBush(quads, cx, cz, baseY + 1.4f * scale, scale = 0.92f * scale)
        addBush(quads, cx + 11f * scale, cz - 8f * scale, baseY + 1.4f * scale, scale = 0.72f * scale)
        addFern(quads, cx - 9f * scale, cz + 7f * scale, baseY + 1.4f * scale, scale = 0.78f * scale, hash = hash)
    }

    private fun addCactus(quads: MutableList<WorldQuad>, cx: Float, cz: Float, baseY: Float, scale: Float, hash: Int) {
        // Hash parity picks one of two greens; ribs are 12% darker.
        val flesh = if (hash % 2 == 0) Color(0xFF4A8A38) else Color(0xFF3A7A30)
        val rib = darken(flesh, 0.12f)
        // Height is 52..79 at scale 1, from (hash ushr 8) % 28.
        val height = (52f + ((hash ushr 8) % 28)) * scale
        addPrism(quads, cx, cz, radius = 7.5f * scale, minY = baseY, maxY = baseY + height, side = rib, top = flesh, sides = 6)
        // Hashes divisible by 3 get no arm. The arm joins at 42%..58% of the height (0.42 plus
        // hash.mod(5) * 0.04), runs 18 * scale sideways as a box, then turns up 22 * scale.
        if (hash % 3 != 0) {
            val armY = baseY + height * (0.42f + hash.mod(5) * 0.04f)
            // Even hashes branch toward +x, odd ones toward -x.
            val dir = if (hash % 2 == 0) 1f else -1f
            addBox(quads, cx, cx + dir * 18f * scale, cz - 4f * scale, cz + 4f * scale, armY, armY + 7f * scale, flesh, rib)
            addPrism(quads, cx + dir * 16f * scale, cz, radius = 5f * scale, minY = armY, maxY = armY + 22f * scale, side = rib, top = flesh, sides = 5)
        }
        // A narrow knob caps the trunk, overlapping it by 4 * scale.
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
            // Four blades fan out at 0.9-radian steps from a hash-based start, each 8 * scale from
            // the centre, with tips at 14, 17, 20 and 23 times scale.
            val angle = index * 0.9f + ((hash ushr 10) % 8) * 0.08f
            val gx = cx + cos(angle) * 8f * scale
            val gz = cz + sin(angle) * 8f * scale
            val tip = baseY + (14f + index * 3f) * scale
            val blade = Vec3(gx + cos(angle) * 2.5f * scale, baseY, gz + sin(angle) * 2.5f * scale)
            // Each blade is a triangle on a 2.5 * scale base edge, written in both windings.
            quads += WorldQuad(Vec3(gx, baseY, gz), blade, Vec3(gx, tip, gz), Vec3(gx, tip, gz), grass)
            quads += WorldQuad(Vec3(gx, tip, gz), blade, Vec3(gx, baseY, gz), Vec3(gx, baseY, gz), grass)
        }
    }

    /**
     * Jungle-themed landmarks: a waterfall, hanging vines, rock pits and stump ponds.
     * Adds nothing for other themes.
     */
    private fun addJungleLandmarks(quads: MutableList<WorldQuad>) {
        // Waterfall and vines need pods of a certain style and return when there is none; rock
        // pits and stump ponds need at least five pods.
        if (theme.dressing != ArenaTheme.Dressing.Jungle) return
        quads.addWaterfall()
        quads.addHangingVines()
        addJungleRockPits(quads)
        quads.addStumpPonds()
    }

    /** Rock pits placed around the pods, skipping spots close to the helipad. */
    private fun addJungleRockPits(quads: MutableList<WorldQuad>) {
        // The spots index pods 0 through 4, so fewer than five pods adds none.
        val pods = ArenaLayout.pods
        if (pods.size < 5) return
        val helipad = ArenaLayout.helipadCenter
        // Offsets here are bare world units, not passed through world(); the third value is each
        // pit's scale.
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
            // Spots within 280 design units of the helipad are skipped.
            if (dx * dx + dz * dz < world(280f) * world(280f)) return@forEachIndexed
            // Pits stand at height 12 or more even where the turf is lower.
            val baseY = turfHeightAt(x, z).coerceAtLeast(12f)
            // idx * 41 + 17 gives each spot its own fixed hash: 17, 58, 99 and so on.
            addRockPit(quads, x, z, baseY, s, hash = idx * 41 + 17)
        }
    }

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
        // The stump and every later part start from the mound top, baseY + moundH.
        addPrism(this, cx, cz, moundR, baseY, baseY + moundH, dirt, dirtTop, 7)

        // Emergent broken stump with rings + bark.
        val trunkH = 26f * scale
        val trunkR = 14f * scale
        val stumpX = cx - 4f * scale
        val stumpZ = cz + 2f * scale
        val stumpTop = baseY + moundH + trunkH
        addPrism(this, stumpX, stumpZ, trunkR, baseY + moundH, stumpTop, bark, rings, 6)
        // Jagged broken top: a small offset prism leaning off the crown.
        addPrism(this, stumpX + 3f * scale, stumpZ - 2f * scale, 8f * scale, stumpTop - 4f * scale, stumpTop + 8f * scale, bark.darken(0.08f), moss, 5)
        // A mossy lump at the trunk boundary.
        addPrism(this, stumpX + 8f * scale, stumpZ + 6f * scale, 7f * scale, baseY + moundH + 10f * scale, baseY + moundH + 18f * scale, moss, moss, 5)
        // Broken-off branch sticking out of the stump.
        val branchY = baseY + moundH + 16f * scale
        // The branch is a box 18 * scale long and 8 * scale thick, centred 16 * scale above the
        // mound top.
        addBox(
            this,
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
            // Tufts stand 14 * scale from the centre at 0.9-radian steps from a hash-based start;
            // each blade is a triangle written in both windings.
            val a = i * 0.9f + ((hash ushr 10) % 8) * 0.08f
            val tx = cx + cos(a) * 14f * scale
            val tz = cz + sin(a) * 14f * scale
            val h = (16f + i * 3f) * scale
            val blade = Vec3(tx + cos(a) * 3f * scale, baseY + moundH, tz + sin(a) * 3f * scale)
            add(WorldQuad(Vec3(tx, baseY + moundH, tz), blade, Vec3(tx, baseY + moundH + h, tz), Vec3(tx, baseY + moundH + h, tz), grass))
            add(WorldQuad(Vec3(tx, baseY + moundH + h, tz), blade, Vec3(tx, baseY + moundH, tz), Vec3(tx, baseY + moundH, tz), grass))
        }

        // Upright cattails / reeds around the stump.
        val reedCount = 3
        for (i in 0 until reedCount) {
            // Reeds fan at 1.8, 2.35 and 2.9 radians at distances 12, 15 and 18 * scale; h is
            // scaled only where used, giving stalks 34, 40 and 46 * scale tall, each with a
            // thicker head spanning 13 * scale around its top.
            val a = 1.8f + i * 0.55f
            val rx = cx + cos(a) * (12f + i * 3f) * scale
            val rz = cz + sin(a) * (12f + i * 3f) * scale
            val h = 34f + i * 6f
            addPrism(this, rx, rz, 2.2f * scale, baseY + moundH, baseY + moundH + h * scale, Color(0xFF2E9A3C), Color(0xFF2E9A3C), 5)
            addPrism(this, rx, rz, 3.6f * scale, baseY + moundH + h * scale - 3f * scale, baseY + moundH + h * scale + 10f * scale, cattail, cattail, 5)
        }

        // Pond with lily pads; on water it is built as lagoon dressing.
        val pondY = if (onWater) 0.66999996f else baseY + 1.2f * scale
        val pondR = 48f * scale
        if (onWater) {
            // shapedAs runs the block on this same list, so this@addStumpPond and the block's
            // receiver are one list; the pond and pads are tagged LagoonDressing.
            shapedAs(WaterShaping.LagoonDressing) {
                addStumpPads(this@addStumpPond, cx, cz, pondR, pondY, pond, hash, scale, pad, padAlt)
            }
        } else {
            addStumpPads(this, cx, cz, pondR, pondY, pond, hash, scale, pad, padAlt)
        }
    }

    /** Stump ponds between pairs of pods, pulled toward the plaza; none near the helipad. */
    private fun MutableList<WorldQuad>.addStumpPonds() {
        // Sites come from seven pod pairs and index pods 0 to 4.
        val pods = ArenaLayout.pods
        if (pods.size < 5) return
        val plaza = ArenaLayout.active.plaza
        val helipad = ArenaLayout.helipadCenter
        val sites = ArrayList<Triple<Float, Float, Float>>()
        for ((a, b) in listOf(0 to 1, 1 to 2, 0 to 2, 2 to 3, 3 to 4, 1 to 4, 2 to 4)) {
            val pa = pods[a].blob
            val pb = pods[b].blob
            // Each site starts at the pair's midpoint and moves 22% of the way toward the plaza
            // centre: a midpoint x of 200 with the plaza at 600 gives 288. Scale is 0.92 + 0.03 *
            // (a + b), so pair (2, 4) gives 1.10.
            val mx = (pa.centerX + pb.centerX) * 0.5f
            val mz = (pa.centerZ + pb.centerZ) * 0.5f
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
            // Sites within 260 design units of the helipad are skipped.
            if (dx * dx + dz * dz < world(260f) * world(260f)) return@forEachIndexed
            // A pond is built only where some pod's distanceTo reports under 8; it then stands on
            // the turf, no lower than 8, and is always built with onWater false here.
            val inPod = ArenaLayout.pods.any { it.blob.distanceTo(sx, sz) < 8f }
            if (inPod) {
                val baseY = turfHeightAt(sx, sz).coerceAtLeast(8f)
                // index * 29 + 11 gives each site its own fixed hash.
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
        // The flow direction is normalised, with its length held at 0.001 or more so a zero vector
        // does not divide by zero; (rx, rz) is that direction turned a quarter turn and spans the
        // fall's width.
        val len = sqrt(dirX * dirX + dirZ * dirZ).coerceAtLeast(0.001f)
        val fx = dirX / len
        val fz = dirZ / len
        val rx = -fz
        val rz = fx
        val spray = Color(0xFFE7FFFB)
        val lipRock = Color(0xFF75787F)
        // Mossy rock steps on either side of the lip.
        addPrism(this, lipX - rx * 16f, lipZ - rz * 16f, 22f, topY - 28f, topY + 8f, lipRock, moss, 6)
        addPrism(this, lipX + rx * 18f, lipZ + rz * 18f, 18f, topY - 22f, topY + 4f, lipRock, moss, 5)
        // Sloped water sheets spread across the width, each running a bit further out.
        val span = (sheets - 1).coerceAtLeast(1).toFloat()
        repeat(sheets) { index ->
            val offset = (index - span * 0.5f) / span * width
            // Sheet index is 2 * (12 + index) wide and runs runLength + 8 * index along the flow,
            // so later sheets are wider and reach further.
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
            // The second quad lists the same corners in reverse order, so the sheet shows from
            // both sides.
            add(WorldQuad(tl, tr, br, bl, shade))
            add(WorldQuad(bl, br, tr, tl, shade))
        }
        // Without splash, a single foam mound at the base.
        if (!splash) {
            addPrism(this, lipX + fx * 36f, lipZ + fz * 36f, 20f, bottomY, bottomY + 14f, spray, spray, 5)
            return
        }
        // With splash on, the foam is tagged LagoonDressing: the foam mound plus eleven small
        // prisms across the foot.
        shapedAs(WaterShaping.LagoonDressing) {
            // Broad foam apron where the fall meets the pool.
            addPrism(this, lipX + fx * 36f, lipZ + fz * 36f, 20f, bottomY, bottomY + 14f, spray, spray, 5)
            for (i in -5..5) {
                // Foam prisms sit 8 units apart from -40 to +40 across the width and 38 units
                // downstream; lift falls from 26 in the middle to 18 at the ends.
                val s = i * 8f
                val x = lipX + rx * s + fx * 38f
                val z = lipZ + rz * s + fz * 38f
                val lift = 26f - kotlin.math.abs(i) * 1.6f
                addPrism(this, x, z, 6.6f, bottomY + 4f, bottomY + lift, spray, spray, 4)
            }
        }
    }

    private fun MutableList<WorldQuad>.addWaterfall() {
        // Needs the first Magenta-style pod; without one no waterfall is built.
        val lagoon = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Magenta }?.blob ?: return
        // The lip sits 48% of the pod's half-depth toward +z and the fall runs toward +z: 58% of
        // the half-width wide, from 142 down to 1.05, five sheets, running 55% of the half-depth,
        // with splash.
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
        // Needs a Stripe-style pod; without one no vines are built.
        val vineShelf = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Stripe }?.blob ?: return
        val vine = Color(0xFF2E9A3C)
        val southEdge = vineShelf.centerZ + vineShelf.halfZ * 0.85f
        val strands = 7
        repeat(strands) { s ->
            val ax = vineShelf.centerX + vineShelf.halfX * 0.72f * ((s - 3) / 3.5f)
            // Lengths cycle 48, 62, 76; each strand is a 7-wide box from height 26 up by its
            // length.
            val len = 48f + (s % 3) * 14f
            addBox(
                this,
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
        // Runs inside the LagoonDressing scope of addWaterDressing, so all these quads are tagged
        // LagoonDressing.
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
                // A 5 by 4 grid of candidates over 85% of the plaza half-extents: column 0 has u =
                // 0.1, giving x = centre - 0.68 * halfX.
                val u = (ix + 0.5f) / floeNx
                val v = (iz + 0.5f) / floeNz
                val x = plaza.centerX + plaza.halfX * (u * 1.7f - 0.85f)
                val z = plaza.centerZ + plaza.halfZ * (v * 1.7f - 0.85f)
                // Candidates off drivable ground, within 70 of a pod, or where icebergHits reports
                // a hit with clearance 40 are dropped.
                if (!ArenaLayout.active.isDrivable(x, z)) continue
                // Keep floes away from the pods.
                if (ArenaLayout.pods.any { it.blob.distanceTo(x, z) < 70f }) continue
                // Keep floes clear of icebergs.
                if (ArenaLayout.icebergHits(Vector2(x, z), 40f)) continue
                // Plate tone cycles over three ice shades with (ix + iz) % 3.
                val plate = when ((ix + iz) % 3) { 0 -> ice; 1 -> deep; else -> shade }
                val rx = plaza.halfX * 0.22f
                val rz = plaza.halfZ * 0.24f
                val floeY = 0.65f
                // Floes are soft 6-sided ellipses, 22% by 24% of the plaza half-extents, each
                // turned ix * 0.4 + iz * 0.25 radians, at 0.65.
                addSoftEllipse(this, x, z, rx, rz, floeY, plate, 6, ix * 0.4f + iz * 0.25f)
            }
        }

        // Shallows freeze over, with three crack lines across each.
        for (r in ArenaLayout.shallows) {
            val fillCx = r.centerX
            val fillCz = r.centerZ
            // Each shallow gets an ice ellipse of 46% of its sides at 0.69, above the floes.
            addSoftEllipse(this, fillCx, fillCz, r.width * 0.46f, r.height * 0.46f, 0.69f, ice, 8, 0.2f)
            repeat(3) { i ->
                val tz = r.y + r.height * ((i + 1) / 4f)
                val rxE = r.x + r.width * 0.16f
                val rxW = r.x + r.width * 0.84f
                addBox(this, rxE, rxW, tz - 2.2f, tz + 2.2f, 0.75f, 0.81f, crack, crack)
            }
        }

        // Crack lines radiating from the plaza center, each at least 8 units wide on both axes.
        for ((dx, dz) in listOf(-0.35f to 0f, 0.35f to 0f, 0f to -0.32f, 0f to 0.32f, -0.22f to -0.22f, 0.22f to 0.22f)) {
            val x0 = plaza.centerX - plaza.halfX * 0.02f
            val z0 = plaza.centerZ - plaza.halfZ * 0.02f
            val x1 = plaza.centerX + plaza.halfX * dx
            val z1 = plaza.centerZ + plaza.halfZ * dz
            val half = 8f
            // min/max order each box's corners whatever the sign of the offset, and coerceAtLeast
            // widens an axis to 8 where the crack barely moves along it. Example: offset (0, 0.32)
            // spans only 0.02 * halfX in x, so x is widened to 8.
            addBox(this, minOf(x0, x1), maxOf(x0, x1).coerceAtLeast(minOf(x0, x1) + half), minOf(z0, z1), maxOf(z0, z1).coerceAtLeast(minOf(z0, z1) + half), 0.73f, 0.78999996f, crack, crack)
        }
    }

    /** Arctic landmarks: glacier, frozen waterfall and ice caves. */
    private fun MutableList<WorldQuad>.addArcticLandmarks() {
        if (theme.dressing != ArenaTheme.Dressing.Arctic) return
        addGlacierMass(this)
        addFrozenWaterfall(this)
        addIceCaves(this)
    }

    private fun addGlacierMass(out: MutableList<WorldQuad>) {
        // The glacier builders share the first Magenta-style pod and return without one.
        val glacier = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Magenta }?.blob ?: return
        val ice = Color(0xFF9AD4EC)
        val iceDeep = Color(0xFF3A7AA0)
        val iceShadow = Color(0xFF1A4A6A)
        val snow = Color(0xFFF4FBFF)
        val cx = glacier.centerX
        val cz = glacier.centerZ
        // Three prisms from height 18 up to 168, 128 and 112 form the mass; the largest sits
        // slightly toward -z.
        addPrism(out, cx, cz - glacier.halfZ * 0.15f, glacier.halfX * 0.55f, 18f, 168f, iceDeep, snow, 7)
        addPrism(out, cx - glacier.halfX * 0.22f, cz + glacier.halfZ * 0.08f, glacier.halfX * 0.32f, 18f, 128f, ice, snow, 6)
        addPrism(out, cx + glacier.halfX * 0.18f, cz + glacier.halfZ * 0.12f, glacier.halfX * 0.28f, 18f, 112f, darken(ice, 0.08f), snow, 5)
        // Ice ribs along the glacier face
        repeat(4) { index ->
            val t = (index - 1.5f) / 2f
            // t is -0.75, -0.25, 0.25 and 0.75, spreading four ribs within 29% of the half-width;
            // rib tops rise 96, 106, 116 and 126.
            val x = cx + glacier.halfX * 0.38f * t
            addBox(out, x - 4f, x + 4f, cz - glacier.halfZ * 0.12f, cz + glacier.halfZ * 0.28f, 22f, 96f + index * 10f, iceShadow, iceDeep)
        }
    }

    private fun addFrozenWaterfall(out: MutableList<WorldQuad>) {
        val cliff = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Magenta }?.blob ?: return
        val lipZ = cliff.centerZ + cliff.halfZ * 0.48f
        // Same placement as the jungle waterfall but narrower (48%) and taller (148), with ice
        // colours and splash on.
        out.addLowPolyCascade(
            cliff.centerX, lipZ, 0f, 1f, cliff.halfX * 0.48f, 148f, 1.05f, 5, cliff.halfZ * 0.52f, true,
            Color(0xFFB8EEFF), Color(0xFFE8F8FF), Color(0xFFD8EEF6),
        )
    }

    private fun addIceCaves(out: MutableList<WorldQuad>) {
        val glacier = ArenaLayout.pods.firstOrNull { it.style == ArenaLayout.PodStyle.Magenta }?.blob ?: return
        // The fifth pod, when present, adds a third mouth.
        val shelf = ArenaLayout.pods.getOrNull(4)?.blob
        val iceDeep = Color(0xFF0E3A58)
        val rim = Color(0xFF8EC8E0)
        // Cave mouths as (x, z, scale)
        val mouths = buildList {
            add(Triple(glacier.centerX + glacier.halfX * 0.42f, glacier.centerZ + glacier.halfZ * 0.55f, 1f))
            add(Triple(glacier.centerX - glacier.halfX * 0.18f, glacier.centerZ + glacier.halfZ * 0.62f, 0.78f))
            if (shelf != null) {
                add(Triple(shelf.centerX - shelf.halfX * 0.35f, shelf.centerZ - shelf.halfZ * 0.4f, 0.85f))
            }
        }
        mouths.forEach { (x, z, scale) ->
            addPrism(out, x, z, 28f * scale, 4f, 38f * scale, iceDeep, lighten(iceDeep, 0.08f), 6)
            addPrism(out, x, z, 36f * scale, 4f, 16f * scale, rim, Color(0xFFEAFBFF), 7)
        }
    }

    private fun addDesertLandmarks(out: MutableList<WorldQuad>) {
        // Each desert builder looks up its own pod by index and returns when that pod is missing.
        if (theme.dressing != ArenaTheme.Dressing.Desert) return
        addSunscarCanyonWalls(out)
        addSandstoneArches(out)
        addGoldenDunes(out)
        addForgottenCanyonSlots(out)
        addRedstoneStacks(out)
        addOasisCascade(out)
    }

    private fun addLayeredSandstone(
        out: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        radius: Float,
        baseY: Float,
        peakY: Float,
        layers: Int,
        seed: Int,
    ) {
        val tones = listOf(
            Color(0xFF6A2A14),
            Color(0xFF8A3C1C),
            Color(0xFFC46838),
            Color(0xFFE08A48),
            Color(0xFFE8C070),
        )
        // The height span is at least 12 and each layer gets an equal slice. Example: base 18,
        // peak 132 and four layers give slices of 28.5, so layer 1 runs from 46.5 to 75.
        val span = (peakY - baseY).coerceAtLeast(12f)
        repeat(layers) { index ->
            val t = index.toFloat() / layers
            val y0 = baseY + span * t
            val y1 = baseY + span * ((index + 1).toFloat() / layers)
            // Radius shrinks by up to 28% toward the top plus a seed-based 0..8%: with seed 7,
            // layer 1 of four uses 1.04 - 0.07 + 0.06 = 1.03. The colour cycles through the five
            // tones offset by seed, and sides alternate 7 and 6.
            val r = radius * (1.04f - t * 0.28f + (seed + index).mod(5) * 0.02f)
            val color = tones[(index + seed).mod(tones.size)]
            addPrism(out, cx, cz, r, y0, y1, darken(color, 0.08f), color, 7 - index % 2)
        }
    }

    private fun addSunscarCanyonWalls(out: MutableList<WorldQuad>) {
        // All three walls centre on the first pod.
        val canyon = ArenaLayout.pods.firstOrNull()?.blob ?: return
        addLayeredSandstone(out, canyon.centerX - canyon.halfX * 0.12f, canyon.centerZ, canyon.halfX * 0.42f, 18f, 176f, 5, 3)
        addLayeredSandstone(out, canyon.centerX + canyon.halfX * 0.18f, canyon.centerZ - canyon.halfZ * 0.28f, canyon.halfX * 0.28f, 18f, 132f, 4, 7)
        addLayeredSandstone(out, canyon.centerX + canyon.halfX * 0.1f, canyon.centerZ + canyon.halfZ * 0.32f, canyon.halfX * 0.24f, 18f, 118f, 4, 11)
    }

    private fun addFacetedRockArch(
        out: MutableList<WorldQuad>,
        cx: Float,
        cz: Float,
        openingHalf: Float,
        soffitY: Float,
        crownY: Float,
        thickness: Float,
        springY: Float,
    ) {
        // Profile point along the arch: t in [-1, 1] across the opening, with underside and top heights
        data class Station(val t: Float, val inner: Float, val outer: Float)

        // t = -1 is the left spring at cx - openingHalf and t = 1 the right one.
        fun xAt(t: Float): Float = cx + openingHalf * t

        val rock = Color(0xFFC46838)
        val face = Color(0xFFE08A48)
        val cap = Color(0xFFE8C070)
        val soffit = Color(0xFF8A3C1C)
        val z0 = cz - thickness * 0.5f
        val z1 = cz + thickness * 0.5f
        val leftX = cx - openingHalf
        val rightX = cx + openingHalf
        val pillarR = thickness * 1.15f
        // Pillars flank the opening just outside each spring, from -10 up to 82% and 74% of the
        // soffit height.
        addLayeredSandstone(out, leftX - pillarR * 0.15f, cz, pillarR * 1.55f, -10f, soffitY * 0.82f, 4, 8)
        addLayeredSandstone(out, rightX + pillarR * 0.15f, cz, pillarR * 1.45f, -10f, soffitY * 0.74f, 4, 14)
        // Five stations make four segments; the highest station is at t = 0.1, right of centre,
        // and the right spring's underside is lower, at 92% of springY.
        val stations = listOf(
            Station(-1f, springY, springY + (crownY - soffitY) * 0.55f),
            Station(-0.52f, soffitY * 0.92f, crownY * 0.9f),
            Station(0.1f, soffitY, crownY),
            Station(0.56f, soffitY * 0.88f, crownY * 0.86f),
            Station(1f, springY * 0.92f, springY + (crownY - soffitY) * 0.48f),
        )
        // Each segment adds a soffit, a cap top, a front face at z0 and a 12% darker back face at
        // z1; segment 2, from t = 0.1 to 0.56, uses the cap tone on its faces.
        repeat(stations.size - 1) { index ->
            val a = stations[index]
            val b = stations[index + 1]
            val ax = xAt(a.t)
            val bx = xAt(b.t)
            val tone = if (index == 2) cap else if (index % 2 == 0) face else rock
            out.add(WorldQuad(Vec3(ax, a.inner, z0), Vec3(ax, a.inner, z1), Vec3(bx, b.inner, z1), Vec3(bx, b.inner, z0), soffit))
            out.add(
                WorldQuad(
                    Vec3(ax, a.outer, z1), Vec3(ax, a.outer, z0), Vec3(bx, b.outer, z0), Vec3(bx, b.outer, z1),
                    if (index % 2 == 0) cap else darken(cap, 0.08f),
                ),
            )
            out.add(WorldQuad(Vec3(ax, a.inner, z0), Vec3(bx, b.inner, z0), Vec3(bx, b.outer, z0), Vec3(ax, a.outer, z0), tone))
            out.add(WorldQuad(Vec3(bx, b.inner, z1), Vec3(ax, a.inner, z1), Vec3(ax, a.outer, z1), Vec3(bx, b.outer, z1), darken(tone, 0.12f)))
        }
    }

    private fun addSandstoneArches(out: MutableList<WorldQuad>) {
        val canyon = ArenaLayout.pods.firstOrNull()?.blob ?: return
        val openingHalf = world(290f)
        // The large arch stands past the canyon pod's +x edge: its left spring is 8% of the
        // half-opening inside that edge.
        val cx = canyon.centerX + canyon.halfX + openingHalf * 0.92f
        val cz = canyon.centerZ + canyon.halfZ * 0.04f
        addFacetedRockArch(out, cx, cz, openingHalf, 268f, 338f, 52f, 196f)
        // Without a second pod only the large arch is built.
        val rim = ArenaLayout.pods.getOrNull(1)?.blob ?: return
        addFacetedRockArch(out, rim.centerX + rim.halfX * 0.12f, rim.centerZ + rim.halfZ * 0.35f, 78f, 92f, 124f, 24f, 58f)
    }

    private fun addGoldenDunes(out: MutableList<WorldQuad>) {
        val dunes = ArenaLayout.pods.getOrNull(2)?.blob ?: return
        val gold = Color(0xFFE8C878)
        val ochre = Color(0xFFD4A04A)
        repeat(5) { index ->
            val t = (index - 2) / 2.2f
            // t runs from -0.91 to +0.91; each dune steps 6% of the half-depth toward -z and grows
            // from 38 to 70 high while its radius falls from 48 to 28.
            val x = dunes.centerX + dunes.halfX * 0.42f * t
            val z = dunes.centerZ + dunes.halfZ * (0.08f - index * 0.06f)
            addPrism(out, x, z, 48f - index * 5f, 8f, 38f + index * 8f, if (index % 2 == 0) ochre else darken(gold, 0.06f), gold, 7)
        }
    }

    private fun addForgottenCanyonSlots(out: MutableList<WorldQuad>) {
        // Four stacks alternate 15% of the half-width either side and spread along z with t from
        // -0.83 to 0.83.
        val slot = ArenaLayout.pods.getOrNull(3)?.blob ?: return
        val shadow = Color(0xFF6A2A14)
        val face = Color(0xFF8A3C1C)
        repeat(4) { index ->
            val t = (index - 1.5f) / 1.8f
            addLayeredSandstone(
                out,
                slot.centerX + slot.halfX * 0.15f * (if (index % 2 == 0) 1f else -1f),
                slot.centerZ + slot.halfZ * 0.55f * t,
                slot.halfX * 0.72f,
                16f,
                148f + index * 8f,
                5,
                13 + index,
            )
        }
        // A dark 20-wide box along 70% of the half-depth either side of centre runs between the
        // alternating stacks, from 20 to 96.
        addBox(out, slot.centerX - 10f, slot.centerX + 10f, slot.centerZ - slot.halfZ * 0.7f, slot.centerZ + slot.halfZ * 0.7f, 20f, 96f, shadow, face)
    }

    private fun addRedstoneStacks(out: MutableList<WorldQuad>) {
        // All three stacks sit on the fifth pod.
        val cliffs = ArenaLayout.pods.getOrNull(4)?.blob ?: return
        addLayeredSandstone(out, cliffs.centerX, cliffs.centerZ, cliffs.halfX * 0.48f, 18f, 158f, 5, 5)
        addLayeredSandstone(out, cliffs.centerX - cliffs.halfX * 0.32f, cliffs.centerZ + cliffs.halfZ * 0.18f, cliffs.halfX * 0.28f, 18f, 124f, 4, 9)
        addLayeredSandstone(out, cliffs.centerX + cliffs.halfX * 0.28f, cliffs.centerZ - cliffs.halfZ * 0.12f, cliffs.halfX * 0.22f, 18f, 112f, 4, 15)
    }

    private fun addOasisCascade(out: MutableList<WorldQuad>) {
        // Without a sixth pod neither cascade is built, since this return ends the whole function.
        val spring = ArenaLayout.pods.getOrNull(5)?.blob ?: return
        val plaza = ArenaLayout.active.plaza
        // The direction is the unnormalised vector toward the plaza; addLowPolyCascade normalises
        // it.
        out.addLowPolyCascade(
            spring.centerX - spring.halfX * 0.28f,
            spring.centerZ - spring.halfZ * 0.55f,
            plaza.centerX - spring.centerX,
            plaza.centerZ - spring.centerZ,
            spring.halfX * 0.42f, 96f, 1.05f, 4, spring.halfZ * 0.7f, true,
            Color(0xFF5ED4C4), Color(0xFF7EE0C8), Color(0xFF6CB04A),
        )
        val canyon = ArenaLayout.pods.firstOrNull()?.blob ?: return
        // The second cascade runs mostly toward +x, with a small +z part, from the canyon pod's
        // east side.
        out.addLowPolyCascade(
            canyon.centerX + canyon.halfX * 0.55f,
            canyon.centerZ + canyon.halfZ * 0.08f,
            1f, 0.15f, canyon.halfZ * 0.12f, 128f, 1.05f, 4, canyon.halfX * 0.42f, true,
            Color(0xFF5ED4C4), Color(0xFF7EE0C8), Color(0xFFE8C070),
        )
    }

    private fun addDesertWaterDressing(quads: MutableList<WorldQuad>) {
        // Runs inside the LagoonDressing scope of addWaterDressing.
        if (theme.dressing != ArenaTheme.Dressing.Desert) return
        val wetA = sandColor
        val wetB = sandAltColor
        ArenaLayout.shallows.forEach { water ->
            repeat(3) { index ->
                val hash = (water.x + water.y).toInt() + index * 19
                // Patches sit at 1/4, 1/2 and 3/4 of the width.
                val x = water.x + water.width * ((index + 1) / 4f)
                val z = water.y + water.height * (0.32f + (hash % 5) * 0.08f)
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
            // Example radius 100: keel -62, cliff top 0.45 + 22 + 14 = 36.45, base prism top 18.45
            // and snow shelf from 14.45.
            val cliffTop = waterline + 22f + r * 0.14f
            addPrism(quads, berg.centerX, berg.centerZ, r * 0.94f, keel, waterline + 18f, iceShade, iceEdge, 6)
            // Pale snow shelf from just above the waterline up to the cliff top.
            addPrism(quads, berg.centerX, berg.centerZ, r * 0.78f, waterline + 14f, cliffTop, ice, snow, 5)
            // Crystal spires clustered across the cliff top.
            val spires = 5 + rng.mod(3)
            // mod keeps the count at 5..7 for any seed. Spires sit at 18%, 28% or 38% of the
            // radius with girth 16%..28%, peaks 0.55, 0.83 or 1.11 radii above the cliff top, and
            // bases 4 below it so they meet the shelf.
            repeat(spires) { spire ->
                val spireAngle = spire * (2f * PI.toFloat()) / spires + rng * 0.37f
                val spireRadius = r * (0.18f + (spire % 3) * 0.10f)
                val sx = berg.centerX + cos(spireAngle) * spireRadius
                val sz = berg.centerZ + sin(spireAngle) * spireRadius
                val girth = r * (0.16f + (spire % 4) * 0.04f)
                val peakH = cliffTop + r * (0.55f + (spire % 3) * 0.28f)
                addIceSpike(quads, sx, sz, girth, cliffTop - 4f, peakH, if (spire % 2 == 0) snow else ice, snow)
            }
            // One slab chunk set off from the centre.
            val slabAngle = rng * 0.9f
            // The slab sits 42% of the radius out at angle seed * 0.9, from 35% of the keel depth
            // up to 72% of the cliff top.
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
        // The ring starts at -pi/2, so the first corner lies toward -z.
        val sides = 3
        val ring = mutableListOf<Vec3>()
        for (index in 0 until sides) {
            val angle = -PI.toFloat() / 2f + (2f * PI.toFloat()) * index / sides
            ring += Vec3(cx + cos(angle) * radius, baseY, cz + sin(angle) * radius)
        }
        val tip = Vec3(cx, tipY, cz)
        ring.indices.forEach { index ->
            val next = (index + 1) % ring.size
            val face = if (index % 2 == 0) faceA else darken(faceA, 0.08f)
            // Each face and the base cap are emitted in both windings, so the spike shows from any
            // side.
            triangle(quads, ring[index], ring[next], tip, face)
            triangle(quads, tip, ring[next], ring[index], face)
        }
        // Flat cap across the base of the spire.
        triangle(quads, ring[0], ring[1], ring[2], faceB)
        triangle(quads, ring[0], ring[2], ring[1], faceB)
    }

    private fun addLighthouse(quads: MutableList<WorldQuad>) {
        // Arctic, Desert and the default theme all dress the last pod; a map without pods (the
        // editor's starter map) has no lighthouse.
        if (ArenaLayout.pods.isEmpty()) return
        // Arctic and Desert place props on the last pod and return; only the other themes get
        // towers.
        if (theme.dressing == ArenaTheme.Dressing.Arctic) {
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
        // The second tower stands at fixed design coordinates, raised to 48 and scaled to 78%.
        addLighthouseTower(quads, world(3850f), world(-350f), 48f, 0.78f)
    }

    /** A stacked lighthouse: a plinth, four two-tone bands, a dark gallery, a lantern with a bright lamp
     *  and a stepped cap. [base] is the height the tower starts at and [scale] sizes the whole tower. */
    private fun addLighthouseTower(quads: MutableList<WorldQuad>, cx: Float, cz: Float, base: Float, scale: Float) {
        // These whens over the dressing have no else, so the compiler requires every dressing to
        // be covered; a new dressing needs a branch in each. Bands share fixed heights from 26 to
        // 306 above base, times scale.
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
        // Every band is an 11-sided prism of radius 52 * scale, its top 8% lighter.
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
        // The whole tower is 452 * scale tall: with scale 0.78 and base 48 the spire ends at 48 +
        // 352.56 = 400.56.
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
        // Gallery, lantern and cap follow in touching height ranges; the lamp sits inside the
        // lantern, 10 * scale smaller in radius and 11 * scale clear of each end.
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
        addPrism(quads, cx, cz, 23f * scale, base + 401f * scale, base + 428f * scale, darken(cap.first, 0.08f), cap.second, 9)
        addPrism(quads, cx, cz, 8f * scale, base + 428f * scale, base + 452f * scale, darken(cap.first, 0.16f), cap.first, 6)
        // Flat ring around the lantern in the lamp's bright colour.
        addRingFlat(quads, cx, cz, 49f * scale, 66f * scale, base + 377f * scale, lamp.second)
        // A thin flat lens plane across the lamp.
        val fy = base + 356f * scale
        // A flat 102 by 8 strip (times scale) through the lamp at 356, inside the lamp's height
        // range.
        plane(quads, cx - 51f * scale, cx + 51f * scale, cz - 4f * scale, cz + 4f * scale, fy, lamp.second)
    }

    private fun MutableList<WorldQuad>.addSailboats() {
        // Only Tropical and Haunted reach the boats; every other dressing returns here.
        if (theme.dressing == ArenaTheme.Dressing.Magma || theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic || theme.dressing == ArenaTheme.Dressing.Desert) return
        val haunted = theme.dressing == ArenaTheme.Dressing.Haunted
        val hullShade = if (haunted) darken(deckColor, 0.12f) else Color(0xFFF2F5F7)
        val hullMid = if (haunted) deckColor else Color(0xFFE4E9EE)
        val hullDeep = if (haunted) sandColor else Color(0xFFD6DDE4)
        val mast = if (haunted) sandAltColor else Color(0xFF9AA3AC)
        val sail = if (haunted) lighten(turfColor, 0.10f) else Color.White
        listOf(
            Triple(world(620f), world(3760f), 0.35f),
            Triple(world(-320f), world(1250f), 0.00f),
            Triple(world(5760f), world(2450f), 0.80f),
            Triple(world(2250f), world(-260f), 0.50f),
            Triple(world(4820f), world(3860f), 0.15f),
        ).forEach { (x, z, turn) ->
            val cs = cos(turn)
            val sn = sin(turn)
            // Offset (dx, dz) turned by the boat's heading, placed around the boat's position.
            fun local(dx: Float, dz: Float) = Vec3(x + dx * cs - dz * sn, 0f, z + dx * sn + dz * cs)
            // Haunted boats ride lower and shorter: hull from -10 to 8 instead of -4 to 14, mast
            // to 64 instead of 112.
            val y = if (haunted) 8f else 14f
            val yb = if (haunted) -10f else -4f
            // local turns an offset by the boat's turn in radians and adds the boat position; with
            // turn 0 the bow offset (86, 0) lands at (x + 86, z).
            val bow = local(86f, 0f); val prn = local(-70f, -26f); val prp = local(-70f, 26f)
            // The hull is three vertical walls joining the bow and the two stern corners, each a
            // different shade; no deck quad is added.
            add(WorldQuad(prn.atY(y), bow.atY(y), bow.atY(yb), prn.atY(yb), hullShade))
            add(WorldQuad(bow.atY(y), prp.atY(y), prp.atY(yb), bow.atY(yb), hullMid))
            add(WorldQuad(prp.atY(y), prn.atY(y), prn.atY(yb), prp.atY(yb), hullDeep))
            val m = local(10f, 0f); val mTop = if (haunted) 64f else 112f
            // The mast is a thin upright quad; the sail is a triangle from the mast to a tip 64
            // forward, or 40 when haunted.
            add(WorldQuad(m.atY(y), m.atY(mTop), local(12f, 2f).atY(mTop), local(12f, 2f).atY(y), mast))
            val sailTip = local(if (haunted) 40f else 64f, 0f)
            add(WorldQuad(m.atY(mTop - 8f), m.atY(y + 12f), sailTip.atY(y + 16f), sailTip.atY(y + 16f), sail))
        }
    }

    private fun MutableList<WorldQuad>.addCoastalMesas() {
        // Each dressing gives three (shadow, face, cap) palettes, and a rock's palette index picks
        // one.
        val palettes = when (theme.dressing) {
            ArenaTheme.Dressing.Arctic -> listOf(
                Triple(themeColor(theme.oceanArgb), sandAltColor, sandColor),
                Triple(themeColor(theme.pitArgb), themeColor(theme.lagoonArgb), Color(0xFFF4FBFF)),
                Triple(darken(sandAltColor, 0.10f), sandColor, Color(0xFFE8F4FA)),
            )
            ArenaTheme.Dressing.Jungle -> listOf(
                Triple(Color(0xFF1A3A1C), Color(0xFF2E6A30), Color(0xFF3CEC58)),
                Triple(Color(0xFF163818), Color(0xFF2E7A32), Color(0xFF4CD65C)),
                Triple(Color(0xFF1E4A24), Color(0xFF3A9A3C), Color(0xFF3FBE4E)),
            )
            ArenaTheme.Dressing.Desert -> listOf(
                Triple(Color(0xFF6A2A14), Color(0xFFC46838), Color(0xFFE8C070)),
                Triple(Color(0xFF8A4A1C), Color(0xFFE08A48), Color(0xFFF0D498)),
                Triple(Color(0xFF7A3A18), Color(0xFFD4A04A), Color(0xFFE8C878)),
            )
            ArenaTheme.Dressing.Haunted -> listOf(
                Triple(Color(0xFF1A1448), Color(0xFF2A2458), Color(0xFF3A2868)),
                Triple(sandAltColor, sandColor, deckColor),
                Triple(Color(0xFF0C1828), Color(0xFF1A3A58), Color(0xFF3A3848)),
            )
            ArenaTheme.Dressing.Magma -> listOf(
                Triple(sandAltColor, sandColor, deckColor),
                Triple(Color(0xFF1A0804), Color(0xFF3A2A22), darken(themeColor(theme.sunArgb), 0.25f)),
                Triple(Color(0xFF221410), Color(0xFF4A3A38), darken(themeColor(theme.pitArgb), 0.20f)),
            )
            ArenaTheme.Dressing.Tropical -> listOf(
                Triple(Color(0xFF746D9B), Color(0xFFA79CC4), Color(0xFFD4CBE5)),
                Triple(Color(0xFFA96F78), Color(0xFFD99A9A), Color(0xFFF1C1B3)),
                Triple(Color(0xFF5E819A), Color(0xFF86A9BE), Color(0xFFBCD2DC)),
            )
        }
        // Jungle, Arctic and Desert use 16 larger rocks; the other themes use 9. designRock
        // converts positions and radii from design units but keeps heights as given.
        val rocks = if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic || theme.dressing == ArenaTheme.Dressing.Desert) listOf(
            designRock(-520f, 560f, 560f, 380f, 240f, 0, 2),
            designRock(420f, -480f, 640f, 400f, 280f, 1, 5),
            designRock(1720f, -540f, 580f, 380f, 250f, 2, 1),
            designRock(2700f, -500f, 520f, 340f, 230f, 0, 11),
            designRock(3850f, -420f, 560f, 340f, 220f, 1, 7),
            designRock(5730f, -360f, 580f, 360f, 250f, 2, 3),
            designRock(6200f, 800f, 420f, 400f, 210f, 0, 9),
            designRock(6180f, 1620f, 460f, 560f, 230f, 1, 6),
            designRock(6120f, 2500f, 400f, 420f, 200f, 2, 12),
            designRock(6000f, 3360f, 560f, 400f, 260f, 0, 4),
            designRock(4400f, 4200f, 520f, 360f, 240f, 1, 13),
            designRock(2680f, 4240f, 680f, 420f, 270f, 2, 8),
            designRock(1100f, 4100f, 540f, 380f, 230f, 0, 14),
            designRock(-520f, 2970f, 540f, 560f, 240f, 1, 0),
            designRock(-540f, 1700f, 500f, 440f, 220f, 2, 15),
            designRock(-500f, 3800f, 480f, 360f, 210f, 0, 16),
        ) else listOf(
            designRock(-430f, 560f, 430f, 270f, 155f, 0, 2),
            designRock(420f, -430f, 560f, 330f, 192f, 1, 5),
            designRock(1720f, -520f, 500f, 310f, 168f, 2, 1),
            designRock(3850f, -390f, 460f, 270f, 128f, 0, 7),
            designRock(5730f, -330f, 500f, 300f, 162f, 1, 3),
            designRock(6080f, 1620f, 390f, 520f, 140f, 2, 6),
            designRock(6000f, 3360f, 500f, 330f, 170f, 0, 4),
            designRock(2680f, 4180f, 590f, 350f, 188f, 1, 8),
            designRock(-480f, 2970f, 450f, 520f, 150f, 2, 0),
        )
        rocks.forEachIndexed { index, rock ->
            val (shadow, face, cap) = palettes[rock.palette]
            addFacetedCoastalRock(this, rock.x, rock.z, rock.radiusX, rock.radiusZ, rock.height, shadow, face, cap, rock.seed)
            // A satellite rock is added for every rock in Jungle and Desert and for even indices
            // otherwise. It sits 74% of radiusX toward -x and 28% of radiusZ toward +z, with 30%
            // and 42% radii, 47% height, darker colours and seed + 3.
            if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Desert || index % 2 == 0) {
                addFacetedCoastalRock(
                    this,
                    rock.x - rock.radiusX * 0.74f, rock.z + rock.radiusZ * 0.28f,
                    rock.radiusX * 0.30f, rock.radiusZ * 0.42f, rock.height * 0.47f,
                    darken(shadow, 0.08f), darken(face, 0.04f), darken(cap, 0.03f), rock.seed + 3
                )
            }
            if (theme.dressing == ArenaTheme.Dressing.Jungle) {
                // Plants spread around the rock's top, turned by the rock's seed.
                val count = 5
                // Plants stand at 76% of the rock height.
                val altitude = rock.height * 0.76f
                for (i in 0 until count) {
                    // 6.2831855 is 2 * pi as a Float; five plants are spaced evenly from a
                    // seed-turned start, at 20%, 28% or 36% of the radii, cycling palm, bush and
                    // broadleaf.
                    val angle = i * 6.2831855f / count + rock.seed * 0.37f
                    val ring = 0.20f + (i % 3) * 0.08f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    // key gives each plant a fixed hash from the rock seed and plant index.
                    val key = rock.seed * 31 + i * 17
                    when (i % 3) {
                        0 -> addPalm(this, px, pz, altitude, 1.18f, key)
                        1 -> addBush(this, px, pz, altitude, 1.25f)
                        else -> addBroadleaf(this, px, pz, altitude, 1.05f, key)
                    }
                }
            }
            if (theme.dressing == ArenaTheme.Dressing.Arctic) {
                val count = 4
                // Arctic: four plants at 72% height, at 16% to 30% of the radii, cycling pine,
                // crystal and snow rock.
                val altitude = rock.height * 0.72f
                for (i in 0 until count) {
                    val angle = i * 6.2831855f / count + rock.seed * 0.41f
                    val ring = 0.16f + (i % 3) * 0.07f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    val key = rock.seed * 29 + i * 13
                    when (i % 3) {
                        0 -> addSnowPine(this, px, pz, altitude, 1.22f, key)
                        1 -> addIceCrystal(this, px, pz, altitude, 1.10f)
                        else -> addSnowRock(this, px, pz, altitude, 1.05f)
                    }
                }
            }
            if (theme.dressing == ArenaTheme.Dressing.Desert) {
                val count = 3
                // Desert: three plants at 72% height, at 14% to 26% of the radii: one cactus, one
                // shrub, one boulder.
                val altitude = rock.height * 0.72f
                for (i in 0 until count) {
                    val angle = i * 6.2831855f / count + rock.seed * 0.29f
                    val ring = 0.14f + (i % 3) * 0.06f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    val key = rock.seed * 27 + i * 11
                    when (i % 3) {
                        0 -> addCactus(this, px, pz, altitude, 1.15f, key)
                        1 -> addDryShrub(this, px, pz, altitude, 1.10f)
                        else -> addSandBoulder(this, px, pz, altitude, 1.05f)
                    }
                }
            }
        }
        // Cascades between rocks are built only for Jungle and Arctic.
        if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic) {
            val cx = width * 0.5f; val cz = height * 0.5f
            // Rocks ordered around the arena centre; cascades fill gaps between neighbours.
            val outer = rocks.sortedWith(CoastalRockAngleComparator(cz, cx))
            val snow = theme.dressing == ArenaTheme.Dressing.Arctic
            outer.forEachIndexed { index, rock ->
                if (index % 2 != 0) return@forEachIndexed
                val other = outer[(index + 1) % outer.size]
                val gapX = other.x - rock.x; val gapZ = other.z - rock.z
                val gap = kotlin.math.sqrt((gapX * gapX + gapZ * gapZ).toDouble()).toFloat()
                // The gap is a straight distance in world units; pairs nearer than 420 or further
                // than 1480 get no cascade.
                if (gap !in 420f..1480f) return@forEachIndexed
                val wx = (rock.x + other.x) * 0.5f
                val wz = (rock.z + other.z) * 0.5f
                // The fall points at the arena centre, and its lip is moved 8% of the way there
                // from the midpoint of the two rocks.
                val dirX = cx - wx
                val dirZ = cz - wz
                // Mouth width is 22% of the gap held to 48..110, the lip is 58% of the lower rock,
                // the fall ends at -18, and the run is top + 18 held to 70..140. Example: gap 1000
                // with heights 240 and 270 gives mouth 110, top 139.2 and run 140.
                val mouth = (gap * 0.22f).coerceIn(48f, 110f)
                val top = min(rock.height, other.height) * 0.58f
                addLowPolyCascade(
                    wx + dirX * 0.08f, wz + dirZ * 0.08f,
                    dirX, dirZ,
                    mouth, top, -18f, 4,
                    (top + 18f).coerceIn(70f, 140f), false,
                    if (snow) Color(0xFFB8EEFF) else Color(0xFF4CD65C),
                    if (snow) Color(0xFFE8F8FF) else Color(0xFF56E868),
                    if (snow) Color(0xFFD8EEF6) else Color(0xFF3EC050),
                )
            }
        }
    }

    /** Default water plane cell size for the current shaping. */
    private fun defaultPlaneCell(): Float = when (shaping) {
        // None uses 220 and OpenSea 260; Vortex, Lagoon and LagoonDressing use the finer 120.
        WaterShaping.Vortex -> WATER_PLANE_CELL
        WaterShaping.OpenSea -> OCEAN_PLANE_CELL
        WaterShaping.Lagoon, WaterShaping.LagoonDressing -> WATER_PLANE_CELL
        WaterShaping.None -> MAX_PLANE_CELL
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
        // Nine sides; each profile array has one entry per side and is read from a seed-dependent
        // start, so rocks with different seeds get different outlines.
        val sides = 9
        val profile = floatArrayOf(0.91f, 1.08f, 0.96f, 1.13f, 0.89f, 1.04f, 0.94f, 1.10f, 0.88f)
        val shoulderProfile = floatArrayOf(0.62f, 0.49f, 0.68f, 0.54f, 0.72f, 0.46f, 0.64f, 0.52f, 0.70f)
        val crestProfile = floatArrayOf(0.70f, 0.91f, 0.77f, 0.96f, 0.73f, 0.86f, 0.67f, 0.89f, 0.75f)
        // floorMod keeps the twist within -0.225..0.225 radians for any seed sign. Example seed 5:
        // twist 0.15, skewX -0.08 * radiusX since 5 is odd, skewZ -0.05 * radiusZ since 5 is not a
        // multiple of 3.
        val twist = (Math.floorMod(seed, 7) - 3) * 0.075f
        val skewX = radiusX * if (seed % 2 == 0) 0.09f else -0.08f
        val skewZ = radiusZ * if (seed % 3 == 0) 0.07f else -0.05f
        val lower = List(sides) { side ->
            val angle = -PI.toFloat() / 2f + side * 2f * PI.toFloat() / sides + twist
            val scale = profile[Math.floorMod(side + seed, profile.size)]
            // The base ring sits at -28, below the ocean plane at -20, scaled 0.88..1.13 of the
            // radii.
            Vec3(cx + cos(angle) * radiusX * scale, -28f, cz + sin(angle) * radiusZ * scale)
        }
        val shoulder = List(sides) { side ->
            val angle = -PI.toFloat() / 2f + side * 2f * PI.toFloat() / sides + twist
            // The shoulder ring shrinks to 46%..72% of the radii, shifts by the skew and rises to
            // 67%..96% of height; its scale is read from a seed * 2 start, unlike its rise.
            val scale = shoulderProfile[Math.floorMod(side + seed * 2, shoulderProfile.size)]
            val rise = height * crestProfile[Math.floorMod(side + seed, crestProfile.size)]
            Vec3(cx + skewX + cos(angle) * radiusX * scale, rise, cz + skewZ + sin(angle) * radiusZ * scale)
        }
        for (side in lower.indices) {
            val next = (side + 1) % sides
            // Side faces cycle face, shadow and face lightened 7%.
            val color = when (side % 3) {
                0 -> face
                1 -> shadow
                else -> face.lighten(0.07f)
            }
            quads += WorldQuad(lower[next], lower[side], shoulder[side], shoulder[next], color)
        }
        // The crown point sits at 84% of height, shifted 1.25 and 1.2 times the skew; every cap
        // triangle meets there, alternating cap and 7% darker.
        val hole = Vec3(cx + skewX * 1.25f, height * 0.84f, cz + skewZ * 1.20f)
        for (side in shoulder.indices) {
            val next = (side + 1) % sides
            triangle(quads, hole, shoulder[side], shoulder[next], if (side % 2 == 0) cap else cap.darken(0.07f))
        }
    }

    private fun addRingFlat(quads: MutableList<WorldQuad>, cx: Float, cz: Float, innerRadius: Float, outerRadius: Float, y: Float, color: Color) {
        // Eighteen segments, each a flat quad between the inner and outer circle at height y.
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

    // A flat fan over an ellipse ring, 6 sides unless given.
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
        // The corner cut is held to 32% of the shorter side so opposite cuts never cross: a 100 by
        // 60 rectangle with corner 32 uses 19.2. The result is eight points in order around the
        // rectangle.
        val r = corner.coerceAtMost(minOf(x1 - x0, z1 - z0) * 0.32f)
        return listOf(
            Vec3(x0 + r, y, z0), Vec3(x1 - r, y, z0),
            Vec3(x1, y, z0 + r), Vec3(x1, y, z1 - r),
            Vec3(x1 - r, y, z1), Vec3(x0 + r, y, z1),
            Vec3(x0, y, z1 - r), Vec3(x0, y, z0 + r),
        )
    }

    private fun ellipseRing(cx: Float, cz: Float, radiusX: Float, radiusZ: Float, y: Float, sides: Int, turn: Float): List<Vec3> =
        List(sides) { side ->
            val angle = side * 2f * PI.toFloat() / sides
            // Points are evenly spaced in angle on the axis-aligned ellipse, then rotated by turn
            // radians about the centre.
            val localX = cos(angle) * radiusX
            val localZ = sin(angle) * radiusZ
            Vec3(
                cx + localX * cos(turn) - localZ * sin(turn),
                y,
                cz + localX * sin(turn) + localZ * cos(turn),
            )
        }

    private fun addDisc(quads: MutableList<WorldQuad>, cx: Float, cz: Float, radius: Float, y: Float, color: Color) {
        // A 14-sided regular polygon filled as a fan.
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
        // The ring starts at -pi/2, toward -z, and is built at height 0, then moved to minY or
        // maxY with atY.
        val ring = List(sides) { index ->
            val angle = -PI.toFloat() / 2f + index * 2f * PI.toFloat() / sides
            Vec3(cx + cos(angle) * radius, 0f, cz + sin(angle) * radius)
        }
        for (index in ring.indices) {
            val next = (index + 1) % ring.size
            // Side quads alternate the base colour and one 12% darker; there is no bottom face,
            // only the walls and the top fan.
            quads += WorldQuad(
                ring[next].atY(minY),
                ring[index].atY(minY),
                ring[index].atY(maxY),
                ring[next].atY(maxY),
                if (index % 2 == 0) side else side.darken(0.12f)
            )
        }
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
        // Three bands between rings at t = 0, 1/3, 2/3 and 1; the last ring has radius 0, so the
        // top band closes at the apex without a cap. The lower rings have 1, 0.94 and 0.75 of the
        // radius, and band colours lighten by 0, 7% and 14%.
        val bands = 3
        for (band in 0 until bands) {
            val lower = domeRing(bands, radius, baseY, height, sides, cx, cz, band)
            val upper = domeRing(bands, radius, baseY, height, sides, cx, cz, band + 1)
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
        // A fan from the average of the points, suited to convex rings; each triangle is a quad
        // with its last corner repeated.
        val center = polygonCenter(points, y)
        for (index in points.indices) {
            val next = (index + 1) % points.size
            triangle(quads, center, points[index].atY(y), points[next].atY(y), color)
        }
    }

    // Sums in Double before dividing; an empty list would divide 0 by 0 and give NaN coordinates.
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
        skirt: Float = DECAL_SKIRT,
    ) {
        // The core ring is the outline pulled toward the centre by the skirt fraction: with the
        // default 0.34 each core point lies at 66% of the distance.
        val center = polygonCenter(points, y)
        val core = points.map {
            Vec3(
                center.x + (it.x - center.x) * (1f - skirt),
                y,
                center.z + (it.z - center.z) * (1f - skirt),
            )
        }
        for (index in points.indices) {
            val next = (index + 1) % points.size
            // Core triangles carry fade 1 at every corner; skirt quads list core, outer, outer,
            // core corners with fade 1, 0, 0, 1, so the fade falls to 0 at the outline.
            quads += WorldQuad(center, core[index], core[next], core[next], color, fade = SOLID_TRIANGLE)
            quads += WorldQuad(
                core[index],
                points[index].atY(y),
                points[next].atY(y),
                core[next],
                color,
                fade = SKIRT_QUAD,
            )
        }
    }

    // addSoftPolygon over an ellipse ring, 12 sides unless given.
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
        skirt: Float = DECAL_SKIRT,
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
        // Indices 0..3 are the bottom corners and 4..7 the top ones, in the same order around the
        // box.
        val points = listOf(
            Vec3(minX, minY, minZ), Vec3(maxX, minY, minZ),
            Vec3(maxX, minY, maxZ), Vec3(minX, minY, maxZ),
            Vec3(minX, maxY, minZ), Vec3(maxX, maxY, minZ),
            Vec3(maxX, maxY, maxZ), Vec3(minX, maxY, maxZ),
        )
        // Five faces: the top, then the -z side in the base colour, +x 12% darker, +z 22% darker
        // and -x 8% lighter. The bottom is never drawn.
        addBoxFace(quads, points, 4, 7, 6, 5, topColor)
        addBoxFace(quads, points, 0, 4, 5, 1, color)
        addBoxFace(quads, points, 1, 5, 6, 2, color.darken(0.12f))
        addBoxFace(quads, points, 2, 6, 7, 3, color.darken(0.22f))
        addBoxFace(quads, points, 3, 7, 4, 0, color.lighten(0.08f))
    }

    /**
     * Runs [build] with [kind] as the current shaping, then tags every quad it emitted with [kind].
     * A quad already tagged with another shaping inside the scope is rejected.
     */
    private fun MutableList<WorldQuad>.shapedAs(kind: WaterShaping, build: MutableList<WorldQuad>.() -> Unit) {
        // Quads before start belong to earlier builders and are not touched.
        val start = size
        val previous = shaping
        shaping = kind
        build(this)
        // The previous shaping is restored after the block, so scopes nest; but an inner scope of
        // another kind retags its quads, and this outer check then rejects them.
        shaping = previous
        for (index in start until size) {
            val quad = this[index]
            require(quad.water == WaterShaping.None || quad.water == kind) {
                "A ${quad.water} quad was emitted inside a $kind scope; build it outside instead"
            }
            // copy keeps every other field, including the centroid computed when the quad was
            // made.
            this[index] = quad.copy(water = kind)
        }
    }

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
        // The default maxCell is read at each call from the current shaping. Spans at or under
        // maxCell on both axes give one quad; otherwise the rectangle splits into equal cells of
        // two triangles each, so a 500 by 100 plane with maxCell 220 gives 3 columns, 1 row and
        // six triangles.
        val spanX = x1 - x0
        val spanZ = z1 - z0
        if (spanX <= maxCell && spanZ <= maxCell) {
            quads += WorldQuad(Vec3(x0, y, z0), Vec3(x1, y, z0), Vec3(x1, y, z1), Vec3(x0, y, z1), color)
            return
        }

        // coerceAtLeast(1) keeps one column or row when a span is zero or negative on that axis.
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
        // A triangle is stored as a quad whose fourth corner repeats the third.
        quads += WorldQuad(a, b, c, c, color)
    }

    private fun withY(point: Vec3, y: Float): Vec3 = Vec3(point.x, y, point.z)

    // Called inside a LagoonDressing scope, so every quad here is tagged that way; the Arctic and
    // Desert parts return at once for other themes.
    private fun addWaterDressing(quads: MutableList<WorldQuad>) {
        addRoadPaint(quads)
        addBoostPads(quads)
        addShallows(quads)
        addCurrents(quads)
        addGeyserVents(quads)
        quads.addArcticWaterDressing()
        addDesertWaterDressing(quads)
    }

    private fun addOceanSurface(quads: MutableList<WorldQuad>) {
        // The sea plane reaches 60% of the arena width and 80% of its height past each edge, at
        // -20, the same value as OCEAN_SURFACE_Y.
        plane(quads, -width * 0.60f, width * 1.60f, -height * 0.80f, height * 1.80f, -20f, themeColor(theme.oceanArgb))
    }

    // Only Road cells count as water, and any index off the grid is not water.
    private fun water(cols: Int, rows: Int, ix: Int, iz: Int): Boolean =
        ix in 0 until cols && iz in 0 until rows && ArenaLayout.cellKinds[ix][iz] == ArenaLayout.CellKind.Road

    // Records the shore distance of an unvisited water cell and queues it.
    private fun visit(dist: Array<IntArray>, next: Int, queue: ArrayDeque<Int>, rows: Int, cols: Int, nx: Int, nz: Int) {
        // Shore cells were set to 1 before the search, so they are never revisited, and every
        // other water cell is queued at most once.
        if (!water(cols, rows, nx, nz) || dist[nx][nz] != 0) return
        dist[nx][nz] = next
        queue.addLast(nx * rows + nz)
    }

    private fun addSurfaceRun(start: Int, end: Int, iz: Int, surface: Surface, quads: MutableList<WorldQuad>) {
        // Covers columns start through end inclusive, hence end + 1.
        plane(quads, start * cell, (end + 1) * cell, iz * cell, (iz + 1) * cell, surface.y, surface.color)
    }

    private fun addPitDressingPlanes(
        bridge: ArenaLayout.BridgeDescriptor,
        x0: Float,
        x1: Float,
        z0: Float,
        z1: Float,
        quads: MutableList<WorldQuad>,
    ) {
        // Without a bridge a darker lagoon plane and a shallow plane fill the pit, inset 8 by 18
        // and 19 by 48 design units.
        if (!bridge.enabled) {
            plane(quads, x0 + world(8f), x1 - world(8f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
            plane(quads, x0 + world(19f), x1 - world(19f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
        } else {
            // With a bridge, that pair is split into left and right parts leaving 5 to 8 design
            // units clear of the bridge; a side is drawn only when its outer plane has room.
            if (x0 + world(8f) < bridge.minX - world(5f)) {
                plane(quads, x0 + world(8f), bridge.minX - world(5f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
                plane(quads, x0 + world(19f), bridge.minX - world(8f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
            }
            if (bridge.maxX + world(5f) < x1 - world(8f)) {
                plane(quads, bridge.maxX + world(5f), x1 - world(8f), z0 + world(18f), z1 - world(18f), 0.48f, darken(themeColor(theme.lagoonArgb), 0.18f))
                plane(quads, bridge.maxX + world(8f), x1 - world(19f), z0 + world(48f), z1 - world(48f), 0.54f, themeColor(theme.waterShallowArgb))
            }
        }
        // The two inner planes ignore the bridge and are inset 70 by 60 and 130 by 95 design
        // units. Heights are 0.48 and 0.54 for the outer pair, 0.42 and 0.50 for the inner.
        plane(quads, x0 + world(70f), x1 - world(70f), z0 + world(60f), z1 - world(60f), 0.42f, darken(pitColor, 0.22f))
        plane(quads, x0 + world(130f), x1 - world(130f), z0 + world(95f), z1 - world(95f), 0.50f, lighten(themeColor(theme.waterShallowArgb), 0.12f))
    }

    /* ----------------------------- bridge ------------------------------------ */

    private fun innerBridgePoint(segments: Int, bridge: ArenaLayout.BridgeDescriptor, index: Int): Pair<Float, Float> {
        // Index 0 gives angle pi, the left spring at centerX - innerRadiusX, and index segments
        // gives 0, the right spring; with 12 segments index 6 is at centerX. Height comes from the
        // bridge's soffit curve at that x.
        val theta = PI.toFloat() * (1f - index.toFloat() / segments)
        val x = bridge.centerX + bridge.innerRadiusX * cos(theta)
        return x to bridge.soffitHeightAt(x)
    }

    private fun outerBridgePoint(segments: Int, bridge: ArenaLayout.BridgeDescriptor, index: Int): Pair<Float, Float> {
        // The same sweep on the outer radius, with height from the crown curve.
        val theta = PI.toFloat() * (1f - index.toFloat() / segments)
        val x = bridge.centerX + bridge.outerRadiusX * cos(theta)
        return x to bridge.crownHeightAt(x)
    }

    private fun addBridgeGroundFlanks(quads: MutableList<WorldQuad>) {
        addGroundFlank(quads, world(2315f))
        addGroundFlank(quads, world(3105f))
    }

    private fun addShoalBank(quads: MutableList<WorldQuad>, shoal: Color, x0: Float, z0: Float, span: Int) {
        repeat(span) { index ->
            val hash = x0.toInt() * 73856093 xor z0.toInt() * 19349663 xor index * 83492791
            val inset = ((hash ushr 5) and 31).toFloat()
            val depth = world((58f + ((hash ushr 11) and 31)).toFloat())
            // Alpha is replaced, 0.30 for the main ellipse and 0.22 for the second, both at height
            // 0.60.
            addSoftEllipse(quads, x0 + index * world(96f) + world(inset), z0 + world(54f), world((66f + ((hash ushr 17) and 15)).toFloat()), depth * 0.50f, 0.60f, shoal.copy(alpha = 0.30f), 12, (((hash ushr 23) and 15) / 15f - 0.5f) * 0.60f)
            addSoftEllipse(quads, x0 + index * world(96f) + world((inset * 0.5f + 26f)), z0 + world(54f) + depth * 0.28f, world((44f + ((hash ushr 27) and 15)).toFloat()), depth * 0.34f, 0.60f, shoal.copy(alpha = 0.22f), 12, (((hash ushr 19) and 15) / 15f - 0.5f) * 0.90f)
        }
    }

    // Ramp height is added to the bridge base height.
    private fun rampTop(base: Float, ramp: Ramp, x: Float, z: Float): Float =
        base + ramp.surfaceHeightAt(Vector2(x, z))

    /* ----------------------------- vortex layout ----------------------------- */

    private fun vortexRingRadius(outerRadius: Float, vortex: VortexConfig, ring: Int): Float =
        outerRadius * (ring.toFloat() / vortex.rings).pow(vortex.ringBias)

    // Ring radius is outerRadius * (ring / rings)^ringBias: with 4 rings and bias 2, ring 1 lies
    // at 1/16 of the outer radius. Height is 0.45, the lagoon level, plus the config's offset at
    // the normalised radius.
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
        // u is the normalised ring radius; v is the fraction of a turn, reversed to 1 - turns when
        // not clockwise.
        val turns = spoke.toFloat() / vortex.spokes
        return Vec2f(vortexRingRadius(outerRadius, vortex, ring) / outerRadius, if (clockwise) turns else 1f - turns)
    }

    /* ----------------------------- palm crown prims -------------------------- */

    private fun addPalmBlade(quads: MutableList<WorldQuad>, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, color: Color) {
        // The same corners in reverse order make the blade two-sided.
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
        // (sideX, sideZ) is the blade direction turned a quarter turn, 18 * scale long. The base
        // spans 0.2 of it each side at 20 * scale up; the tip spans its full length each side at
        // reach and lift.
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
        // The pond is a soft 10-sided ellipse at 86% depth, turned hash * 0.01 radians.
        addSoftEllipse(quads, cx, cz, pondR, pondR * 0.86f, pondY, pond, 10, hash * 0.01f)
        // Lily pads: small plates around the stump.
        repeat(5) { i ->
            val angle = i * 2f * PI.toFloat() / 5f + 0.3f
            // Five pads at even angles from 0.3 radians, at 42%, 50% or 58% of the pond radius,
            // sitting 0.06 above it and alternating colours.
            val reach = pondR * (0.42f + (i % 3) * 0.08f)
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
        // One foam prism 40 downstream and a smaller one 22 downstream and 18 along (px, pz).
        addPrism(quads, lipX + nx * 40f, lipZ + nz * 40f, 34f, bottomY, bottomY + 16f, foam, foam, 6)
        addPrism(quads, lipX + nx * 22f + px * 18f, lipZ + nz * 22f + pz * 18f, 20f, bottomY, bottomY + 11f, foam, foam, 5)
    }

    // The same mapping as the local xAt in addFacetedRockArch.
    private fun archX(cx: Float, openingHalf: Float, t: Float): Float = cx + t * openingHalf

    // Turns (dx, dz) by the angle whose cosine and sine are given, then adds (x, z); height is 0.
    private fun sailboatPoint(x: Float, cosT: Float, sinT: Float, z: Float, dx: Float, dz: Float): Vec3 =
        Vec3(x + dx * cosT - dz * sinT, 0f, z + dx * sinT + dz * cosT)

    // Position and radii go through world(); height, palette index and seed are kept as given.
    private fun designRock(x: Float, z: Float, radiusX: Float, radiusZ: Float, height: Float, style: Int, hash: Int): CoastalRock =
        CoastalRock(world(x), world(z), world(radiusX), world(radiusZ), height, style, hash)

    /** Emits [sides] dome vertices around radius sqrt(1-t^2) at normalized height t. */
    private fun domeRing(bands: Int, radius: Float, baseY: Float, height: Float, sides: Int, cx: Float, cz: Float, band: Int): List<Vec3> {
        val t = band.toFloat() / bands
        // At t = 1 the ring collapses to the apex; coerceAtLeast keeps sqrt away from negative
        // input.
        val r = radius * sqrt((1f - t * t).coerceAtLeast(0f))
        val y = baseY + height * t
        return List(sides) { index ->
            val angle = -PI.toFloat() / 2f + index * 2f * PI.toFloat() / sides
            Vec3(cx + cos(angle) * r, y, cz + sin(angle) * r)
        }
    }

    // Returns the Boolean from add, which callers ignore.
    private fun addBoxFace(quads: MutableList<WorldQuad>, points: List<Vec3>, a: Int, b: Int, c: Int, d: Int, color: Color): Boolean =
        quads.add(WorldQuad(points[a], points[b], points[c], points[d], color))

    // Run merging in addSurfaceRuns relies on this data class's equality over colour, height and
    // shaping.
    private data class Surface(val color: Color, val y: Float, val water: WaterShaping)

    companion object {
        // Fade for core triangles: 1 at all four corners.
        val SOLID_TRIANGLE = listOf(1f, 1f, 1f, 1f)
        // Skirt fade: 1 at the two inner corners and 0 at the two outer ones, in the corner order
        // addSoftPolygon uses.
        val SKIRT_QUAD = listOf(1f, 0f, 0f, 1f)
        const val TWO_PI = (Math.PI * 2).toFloat()

        // Plane cell size when shaping is None.
        const val MAX_PLANE_CELL = 220f
        // Default share of each point's distance given to the fading skirt.
        const val DECAL_SKIRT = 0.34f
        const val WATER_PLANE_CELL = 120f
        const val OCEAN_PLANE_CELL = 260f
        // Matches the ocean plane height in addOceanSurface.
        const val OCEAN_SURFACE_Y = -20f
        // Matches the road surface height in surfaceFor and the vortex base height in vortexPoint.
        const val LAGOON_SURFACE_Y = 0.45f
        const val LIP_BAND = 0.88f
        const val LIP_LIFT = 0.5f

        // Ramp tints: deck, side wall and lip.
        val RAMP_DECK = Color(0xFF9AA6B4L)
        val RAMP_SIDE = Color(0xFF5C6674L)
        val RAMP_LIP = Color(0xFFD7F25AL)
    }
}
