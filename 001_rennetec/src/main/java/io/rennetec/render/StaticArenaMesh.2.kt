package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.GameConstants
import io.rennetec.game.Obstacle
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.WaterField
import io.rennetec.render.water.WaterShaping

class StaticArenaMesh(obstacles: List<Obstacle>) {
    /**
     * At 60 units per cell, 5760 by 3840 works out to 96 by 64 cells.
     */
    private val width = 5760f
    private val height = 3840f
    private val cell = 60f
    private val theme = ArenaLayout.active.theme
    /**
     * Masking to the low 32 bits keeps a negative Int from sign-extending. 0xFF0B3D4A as an Int is
     * negative, so toLong alone gives 0xFFFFFFFFFF0B3D4A, and the mask brings it back to
     * 0xFF0B3D4A.
     */
    private fun themeColor(argb: Int) = Color(argb.toLong() and 0xFFFFFFFFL)
    private val lagoonColor = themeColor(theme.lagoonArgb)
    private val deckColor = themeColor(theme.deckArgb)
    private val pitColor = themeColor(theme.pitArgb)
    private val turfColor = themeColor(theme.turfArgb)
    private val turfAltColor = themeColor(theme.turfAltArgb)
    private val sandColor = themeColor(theme.sandArgb)
    private val sandAltColor = themeColor(theme.sandAltArgb)
    private val vortexWater = themeColor(theme.lagoonArgb)
    private val currentWash = themeColor(theme.lagoonArgb)
    private val currentArrow = themeColor(theme.waterShallowArgb)
    private val shallowSand = themeColor(theme.waterShallowArgb)
    private val shallowBar = lighten(themeColor(theme.waterShallowArgb), 0.18f)
    private val geyserPool = Color(0xFF0B3D4AL)
    private val geyserRim = Color(0xFFE7FFFBL)
    private val geyserWell = Color(0xFF2EE0FFL)
    private val geyserEye = Color(0xFFB8FFF8L)
    /**
     * This must stay above waterField, because property initializers run in declaration order and
     * waterField reads this grid.
     */
    private val shoreDistance: Array<IntArray> = buildShoreDistance()
    val waterField = WaterField(shoreDistance, cell)
    /**
     * Building the quads reads vortexConfig and shaping, through insideWhirlpoolHole and shapedAs.
     * So the init block has to stay below these declarations, or it would see them before they are
     * set.
     */
    private val vortexConfig = VortexConfig()
    private var shaping = WaterShaping.None
    val quads: List<WorldQuad>

    init {
        // Construction fails with an IllegalArgumentException when the configured vortex depth is
        // deeper than the water left by the theme's atmosphere.
        VortexConfig.maximumDepth(ArenaAtmosphere.water(theme)).let { limit ->
            require(vortexConfig.depth <= limit) {
                "Vortex depth ${vortexConfig.depth} exceeds the $limit the swell leaves under the lagoon"
            }
        }
        // The quads are appended in this order, so later layers follow the earlier ones in the
        // list. Moving a call changes the emission order.
        quads = buildList {
            addOcean()
            addSurfaceRuns()
            addStonework()
            addPitDressing()
            addCentralBridge()
            shapedAs(WaterShaping.LagoonDressing) { lagoonDressingBody() }
            addWhirlpools()
            addRamps()
            addHelipad()
            addVegetation()
            addJungleLandmarks()
            addArcticLandmarks()
            addDesertLandmarks()
            addIcebergs()
            addLighthouse()
            addSailboats()
            addCoastalMesas()
        }
    }

    private fun world(designUnits: Float) = GameConstants.designToWorld(designUnits)

    private fun MutableList<WorldQuad>.addOcean() {
        shapedAs(WaterShaping.OpenSea) { oceanBody() }
    }

    // Breadth-first distance, in cells, from the shore: water cells beside a non-water
    // cell get 1 and the search spreads inward from there.
    private fun buildShoreDistance(): Array<IntArray> {
        val cols = ArenaLayout.COLS
        val rows = ArenaLayout.ROWS
        // Cells stay 0 if they are not water or if the search from the shore never reaches them.
        val dist = Array(cols) { IntArray(rows) }
        val queue = ArrayDeque<Int>()
        for (ix in 0 until cols) {
            for (iz in 0 until rows) {
                if (water(cols, rows, ix, iz)) {
                    val onShore = !water(cols, rows, ix - 1, iz) || !water(cols, rows, ix + 1, iz) ||
                        !water(cols, rows, ix, iz - 1) || !water(cols, rows, ix, iz + 1)
                    if (onShore) {
                        dist[ix][iz] = 1
                        // Each cell is packed into one Int as ix * rows + iz. With 64 rows, cell
                        // (3, 5) becomes 197.
                        queue.addLast(ix * rows + iz)
                    }
                }
            }
        }
        // The queue is first-in first-out, so the cells come out in order of non-decreasing
        // distance, as a breadth-first search needs.
        while (queue.isNotEmpty()) {
            val key = queue.removeFirst()
            // This unpacks the key built above: 197 / 64 = 3 and 197 % 64 = 5.
            val ix = key / rows
            val iz = key % rows
            // Each neighbour is offered one more than the current cell's distance.
            val next = dist[ix][iz] + 1
            visit(dist, next, queue, rows, cols, ix - 1, iz)
            visit(dist, next, queue, rows, cols, ix + 1, iz)
            visit(dist, next, queue, rows, cols, ix, iz - 1)
            visit(dist, next, queue, rows, cols, ix, iz + 1)
        }
        return dist
    }

    private fun turfHeightAt(x: Float, z: Float): Float = ArenaLayout.active.turfElevationAt(x, z)

    // True when the cell's centre lies inside a whirlpool's lagoon hole.
    private fun insideWhirlpoolHole(ix: Int, iz: Int): Boolean {
        // Returning early skips the per-cell centre maths when the layout has no whirlpools.
        if (ArenaLayout.whirlpools.isEmpty()) return false
        // The test uses the cell's centre. With a cell of 60, ix = 2 puts the centre at x = 150.
        val cx = (ix + 0.5f) * cell
        val cz = (iz + 0.5f) * cell
        return ArenaLayout.whirlpools.any { pool ->
            val dx = cx - pool.centerX
            val dz = cz - pool.centerZ
            // The hole is the pool radius scaled by lagoonHoleScale. The distances are compared
            // squared, so no square root is needed.
            val reach = pool.radius * vortexConfig.lagoonHoleScale
            (dx * dx + dz * dz) <= reach * reach
        }
    }

    // Each row is split into runs of cells with an equal surface; every run is emitted
    // as one block under the surface's water shaping.
    private fun MutableList<WorldQuad>.addSurfaceRuns() {
        for (iz in 0 until ArenaLayout.ROWS) {
            var ix = 0
            while (ix < ArenaLayout.COLS) {
                val surface = surfaceFor(ix, iz)
                if (surface == null) {
                    ix++
                    continue
                }
                var end = ix
                // The run grows while the next cell's surface compares equal with ==. A run ends
                // at a null cell or at any change in surface.
                while (end + 1 < ArenaLayout.COLS && surfaceFor(end + 1, iz) == surface) {
                    end++
                }
                // The run start is copied into a val, so the block captures a fixed value while ix
                // keeps advancing.
                val start = ix
                shapedAs(surface.water) { surfaceRunBody(start, end, iz, surface) }
                // Scanning resumes just past the run, so each cell falls into at most one run.
                ix = end + 1
            }
        }
    }

    // The flat surface drawn over a cell, or null where the cell gets none.
    private fun surfaceFor(ix: Int, iz: Int): Surface? =
        when (ArenaLayout.cellKinds[ix][iz]) {
            ArenaLayout.CellKind.Road ->
                if (insideWhirlpoolHole(ix, iz)) null else Surface(lagoonColor, 0.45f, WaterShaping.Lagoon)
            ArenaLayout.CellKind.Deck -> Surface(deckColor, 0.45f, WaterShaping.None)
            ArenaLayout.CellKind.Pit -> Surface(pitColor, 0.3f, WaterShaping.Lagoon)
            ArenaLayout.CellKind.Turf -> {
                val y = turfHeightAt(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz))
                val desert = theme.dressing == ArenaTheme.Dressing.Desert
                // Desert themes always use sand. Elsewhere, turf lower than 20 is drawn as sand,
                // and the two tones alternate by row parity.
                val color = if (desert || y < 20f) {
                    if (iz % 2 == 0) sandColor else sandAltColor
                } else {
                    if (iz % 2 == 0) turfColor else turfAltColor
                }
                // The turf surface sits at the sampled elevation, not at a fixed height.
                Surface(color, y, WaterShaping.None)
            }
            else -> null
        }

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
                        // The deck box runs from -12 up to just above zero, so its top shows over
                        // the 0.45 lagoon only where no lagoon surface covers it.
                        addBox(x, x + cell, z, z + cell, -12f, 0.2f, deckTop, Color(0xFFB98C56L))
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
                        // The curb box rises from ground level to the elevation its cell kind
                        // defines.
                        addBox(x, x + cell, z, z + cell, 0f, ArenaLayout.CellKind.CurbMagenta.elevation, dado, dadoTop)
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
                        addBox(x, x + cell, z, z + cell, 0f, ArenaLayout.CellKind.CurbStripe.elevation, strip, stripTop)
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
                        // Parapet boxes start below ground at -8 so no gap shows at their base.
                        addBox(x, x + cell, z, z + cell, -8f,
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
                        // Coast boxes reach down to -22, below the ocean surface at -20, so their
                        // faces meet the sea.
                        addBox(x, x + cell, z, z + cell, -22f,
                            ArenaLayout.CellKind.Coast.elevation, coastFace, coastTop)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun MutableList<WorldQuad>.addPitDressing() {
        for (pit in ArenaLayout.hazardPits) {
            val x0 = pit.x; val z0 = pit.y
            val x1 = pit.x + pit.width; val z1 = pit.y + pit.height
            val bridge = ArenaLayout.centralBridge
            shapedAs(WaterShaping.LagoonDressing) {
                pitDressingBody(bridge, x0, x1, z0, z1)
            }
            // Two-tone plates at the pit's four corners.
            val corners = listOf(x0 to z0, x1 - world(56f) to z0, x0 to z1 - world(24f), x1 - world(56f) to z1 - world(24f))
            // Even-indexed corners start with red and odd ones with white, so the two-tone order
            // alternates around the pit.
            corners.forEachIndexed { i, (cx, cz) ->
                val plateA = if (i % 2 == 0) Color(0xFFE8404EL) else Color(0xFFF2F5F7L)
                val plateB = if (i % 2 == 0) Color(0xFFF2F5F7L) else Color(0xFFE8404EL)
                addBox(cx, cx + world(28f), cz, cz + world(24f), 0f, 22f, plateA, lighten(plateA, 0.1f))
                // The second plate starts where the first one ends, 28 design units in, so the two
                // plates meet without a gap.
                addBox(cx + world(28f), cx + world(56f), cz, cz + world(24f), 0f, 22f, plateB, lighten(plateB, 0.1f))
            }
        }
    }

    companion object {
        val SOLID_TRIANGLE = listOf(1f, 1f, 1f, 1f)
        val SKIRT_QUAD = listOf(1f, 0f, 0f, 1f)
        const val TWO_PI = (Math.PI * 2).toFloat()

        const val MAX_PLANE_CELL = 220f
        const val DECAL_SKIRT = 0.34f
        const val WATER_PLANE_CELL = 120f
        const val OCEAN_PLANE_CELL = 260f
        const val OCEAN_SURFACE_Y = -20f
        const val LAGOON_SURFACE_Y = 0.45f
        const val LIP_BAND = 0.88f
        const val LIP_LIFT = 0.5f

        // Ramp tints: deck, side wall and lip.
        val RAMP_DECK = Color(0xFF9AA6B4L)
        val RAMP_SIDE = Color(0xFF5C6674L)
        val RAMP_LIP = Color(0xFFD7F25AL)
    }
}
