package io.rennetec.game

/**
 * Geometry, spawns, and pickup pads for one arena. This is the data contract a
 * game mode consumes; modes never hardcode an arena's coordinates.
 */
data class ArenaDefinition(
    val name: String,
    val plaza: ArenaLayout.Blob,
    val pier: Obstacle,
    /** Distance from the plaza rim inside which the floor still reads as land. */
    val coastBand: Float,

    val pods: List<ArenaLayout.Pod>,
    val hazardPits: List<Obstacle>,
    val bridge: ArenaLayout.BridgeDescriptor,
    val boostPads: List<BoostPad>,

    /** Climbable ramps. Each one rises along a heading; see [Ramp]. */
    val ramps: List<Ramp> = emptyList(),
    val whirlpools: List<Whirlpool> = emptyList(),
    val currents: List<Current> = emptyList(),
    val geysers: List<Geyser> = emptyList(),
    val shallows: List<Shallow> = emptyList(),
    val icebergs: List<Iceberg> = emptyList(),
    /** Centre of the arena's helipad. */
    val helipadCenter: Vector2,

    val openingSpawns: List<Vector2>,
    val respawnPads: List<Vector2>,
    val pickupSpawnPads: List<Vector2>,

    /** Arena identifier; defaults to the name, lowercased with spaces as hyphens. */
    val id: String = name.lowercase().replace(' ', '-'),
    val theme: ArenaTheme = ArenaTheme.Lagoon,
    /** Positioned wreckage a hull threads between; see [DriftLog]. */
    val driftLogs: List<DriftLog> = emptyList(),
    /** How many live pickups the mode keeps on the deck. */
    val pickupCount: Int = GameConstants.PICKUP_COUNT,
) {
    /** Per-cell floor classification consumed by the renderer. */
    val cellKinds: Array<Array<ArenaLayout.CellKind>> by lazy { classifyCells() }

    /**
     * Blocking geometry a hull must stay inside: the greedy-merged blocked
     * cells plus the bridge's edge obstacles.
     */
    val solidObstacles: List<Obstacle> by lazy { mergeBlockedCells() + bridge.edgeObstacles }

    private fun blobDistance(x: Float, z: Float, blob: ArenaLayout.Blob): Float = blob.distanceTo(x, z)

    private fun inRect(x: Float, z: Float, r: Obstacle): Boolean =
        x >= r.x && x <= r.x + r.width && z >= r.y && z <= r.y + r.height

    /** Circle/AABB overlap. */
    internal fun circleIntersectsRect(c: Vector2, radius: Float, r: Obstacle): Boolean {
        val nx = c.x.coerceIn(r.x, r.x + r.width)
        val nz = c.y.coerceIn(r.y, r.y + r.height)
        val dx = c.x - nx
        val dz = c.y - nz
        // A negative radius is clamped to zero, so the test degrades to point-in-rectangle instead
        // of being squared back into a positive radius.
        val rr = radius.coerceAtLeast(0f)
        return dx * dx + dz * dz <= rr * rr
    }

    /** Whether the point is somewhere a hull can stand. */
    fun isDrivable(x: Float, z: Float): Boolean {
        // Pods punch holes in the plaza, so this check comes first and wins even where the plaza
        // or pier covers the point.
        if (pods.any { blobDistance(x, z, it.blob) <= 0f }) return false
        // The pier is an extra drivable rectangle that can reach beyond the plaza blob.
        return blobDistance(x, z, plaza) <= 0f || inRect(x, z, pier)
    }

    /**
     * Whether a hull of [radius] fits with its footprint on drivable water:
     * the centre and eight rim samples are drivable, and the circle touches
     * none of the bridge's edge obstacles.
     */
    fun isCircleDrivable(position: Vector2, radius: Float): Boolean {
        // This is sin 45° (about 1/√2), so the four diagonal samples lie on the circle rather than
        // on its bounding square.
        val f = 0.70710677f
        // Only nine points are tested, so a pod or land sliver thinner than the gap between
        // samples can slip between them.
        val drivable = isDrivable(position.x, position.y) &&
            isDrivable(position.x - radius, position.y) &&
            isDrivable(position.x + radius, position.y) &&
            isDrivable(position.x, position.y - radius) &&
            isDrivable(position.x, position.y + radius) &&
            isDrivable(position.x - radius * f, position.y - radius * f) &&
            isDrivable(position.x + radius * f, position.y - radius * f) &&
            isDrivable(position.x - radius * f, position.y + radius * f) &&
            isDrivable(position.x + radius * f, position.y + radius * f)
        // Bridge edges are tested as whole rectangles, because they are thin enough to fall
        // between the rim samples.
        return drivable && bridge.edgeObstacles.none { circleIntersectsRect(position, radius, it) }
    }

    /** Whether the point is a hazard. */
    fun isHazardAt(position: Vector2, radius: Float = 0f): Boolean =
        hazardPits.any { circleIntersectsRect(position, radius, it) }

    /** Height of the vehicle floor at [position]: the bridge deck plus any ramp lift. */
    fun surfaceHeightAt(position: Vector2): Float = bridge.surfaceHeightAt(position) + rampLiftAt(position)

    /** Vertical lift any ramp contributes at [position] on top of the bridge deck. */
    fun rampLiftAt(position: Vector2): Float =
        ramps.maxOfOrNull { it.surfaceHeightAt(position) } ?: 0f

    /** The ramp under [position], preferring the highest one when two overlap. */
    fun rampAt(position: Vector2): Ramp? =
        ramps.filter { it.contains(position) }.maxByOrNull { it.surfaceHeightAt(position) }

    /**
     * Slope of whatever the wheels are on at [position]: the bridge arch plus any
     * ramp climbing underneath.
     */
    fun surfaceGradientAt(position: Vector2): Vector2 {
        val arch = bridge.surfaceGradientAt(position)
        // With no ramp underfoot, only the arch slope applies.
        val ramp = rampAt(position) ?: return arch
        val climb = ramp.slope
        // The ramp slope is added along its heading, so a ramp on the arch tilts the surface by
        // both.
        return Vector2(arch.x + ramp.heading.dx * climb, arch.y + ramp.heading.dz * climb)
    }

    /** Every whirlpool a hull at [position] can still be pulled by. */
    fun whirlpoolsAt(position: Vector2): List<Whirlpool> =
        whirlpools.filter { it.influenceAt(position) > 0f || it.swallows(position) }

    /** The first whirlpool that swallows a hull at [position], if any. */
    fun swallowingWhirlpoolAt(position: Vector2): Whirlpool? =
        whirlpools.firstOrNull { it.swallows(position) }

    /** Every current a hull at [position] is being carried by. */
    fun currentsAt(position: Vector2): List<Current> = currents.filter { it.contains(position) }

    /** Every geyser a hull at [position] is standing on. */
    fun geysersAt(position: Vector2): List<Geyser> = geysers.filter { it.contains(position) }

    /** The shallow a hull at [position] is dragging through, if any. */
    fun shallowAt(position: Vector2): Shallow? = shallows.firstOrNull { it.contains(position) }

    /** Whether a hull at [position] is inside any iceberg. */
    fun icebergHits(position: Vector2, radius: Float = 0f): Boolean =
        icebergs.any { it.hits(position, radius) }

    /** Whether a hull threading through [position] meets any drift log. */
    fun driftLogPathHits(position: Vector2, radius: Float = 0f): Boolean =
        driftLogs.any { it.pathHits(position, radius) }

    /**
     * Whether a hull of [radius] at [position] is within a whirlpool's core plus
     * the inner [NAVIGATION_DANGER_BAND] share of its pull band.
     */
    fun isWhirlpoolDanger(position: Vector2, radius: Float = 0f): Boolean =
        whirlpools.any {
            // Clamped so a core wider than its radius adds no negative band; violations() reports
            // that case separately.
            val band = (it.radius - it.coreRadius).coerceAtLeast(0f)
            // Example: radius 100, core 40, hull radius 10 gives 40 + 60 * 0.55 + 10 = 83 units
            // from the centre.
            it.distanceTo(position) <= it.coreRadius + band * NAVIGATION_DANGER_BAND + radius
        }

    private fun isLand(x: Float, z: Float): Boolean {
        // The coast band widens land beyond the drivable plaza rim, so cells just outside the rim
        // read as shore rather than open water.
        if (blobDistance(x, z, plaza) <= coastBand) return true
        // Ground near the last pod also counts as land.
        val marina = pods.lastOrNull() ?: return false
        // Only the last pod gets this wider land margin; other pods count as land only through the
        // plaza band.
        return blobDistance(x, z, marina.blob) <= GameConstants.designToWorld(90f)
    }

    /**
     * Checks this data can actually be played: every spawn pad is drivable at
     * its own footprint, and no spawn overlaps danger. Empty means shippable.
     */
    fun violations(): List<String> = buildList {
        // Each spawn group is checked at its own radius, and the larger the radius the stricter
        // the footprint test.
        checkGroup(this, "opening", openingSpawns, 28f)
        checkGroup(this, "respawn", respawnPads, 36f)
        checkGroup(this, "pickup", pickupSpawnPads, 43f)
        if (openingSpawns.size < 6) add("only ${openingSpawns.size} opening spawns for 6 karts")
        // A pickupCount of zero or less still requires one pad.
        val need = pickupCount.coerceAtLeast(1)
        if (pickupSpawnPads.size < need) add("only ${pickupSpawnPads.size} pickup pads for $need pickups")

        ramps.forEachIndexed { index, ramp ->
            if (ramp.riseHeight <= 0f) add("ramp[$index] has no rise, so it cannot launch")
            if (ramp.runLength <= 0f) add("ramp[$index] has no run along its heading")
            // A ramp shorter than a hull's length hits its lip before the flat
            // settles -- it rams rather than climbs.
            if (ramp.runLength in 0f..56f) {
                add("ramp[$index] run ${ramp.runLength} is shorter than a hull; lengthen it along ${ramp.heading.label}")
            }
        }
        whirlpools.forEachIndexed { index, pool ->
            if (pool.coreRadius >= pool.radius) {
                add("whirlpool[$index] core ${pool.coreRadius} is not inside its radius ${pool.radius}")
            }
            if (pool.radius <= 0f) add("whirlpool[$index] has no radius")
        }
        geysers.forEachIndexed { index, geyser ->
            if (geyser.radius <= 0f) add("geyser[$index] has no radius")
            if (geyser.launchSpeed <= 0f) add("geyser[$index] has no launch")
            if (geyser.periodSec <= 0f) add("geyser[$index] has no pulse period")
            if (geyser.activeSec <= 0f) add("geyser[$index] has no pulse window")
        }
        shallows.forEachIndexed { index, shallow ->
            if (shallow.speedScale <= 0f) add("shallow[$index] would stop a hull dead")
        }
        icebergs.forEachIndexed { index, berg ->
            if (berg.radius <= 0f) add("iceberg[$index] has no radius")
            // Only the centre is tested for drivability; the radius is checked only against pods.
            if (!isDrivable(berg.centerX, berg.centerZ)) add("iceberg[$index] is not on water a hull can reach")
            if (pods.any { it.blob.distanceTo(berg.centerX, berg.centerZ) <= berg.radius }) {
                add("iceberg[$index] overlaps a pod")
            }
        }
        driftLogs.forEachIndexed { index, log ->
            if (log.radius <= 0f) add("driftLog[$index] has no radius")
            if (log.length <= 0f) add("driftLog[$index] has no length")
            // Each path sample is checked separately, so a path that crosses land between samples
            // passes.
            log.pathSamples().forEachIndexed { sample, point ->
                if (!isDrivable(point.x, point.y)) {
                    add("driftLog[$index] sample[$sample] is not on water a hull can reach")
                }
                if (pods.any { it.blob.distanceTo(point.x, point.y) <= log.radius }) {
                    add("driftLog[$index] sample[$sample] overlaps a pod")
                }
            }
        }
        if (bridge.enabled) {
            // A boat has to fit under the arch.
            val passage = bridge.safeMaxX - bridge.safeMinX
            // The passage is the width between safeMinX and safeMaxX, which must fit a hull 150.2
            // wide.
            if (passage < 150.2f) add("bridge passage $passage is narrower than a hull (150.2)")
            // This limit matches MIN_ARCH_CLEARANCE.
            if (bridge.innerRadiusY < MIN_ARCH_CLEARANCE) {
                add("bridge arch peak ${bridge.innerRadiusY} is too low for a boat to pass under")
            }
        }
    }

    private fun checkGroup(out: MutableList<String>, group: String, points: List<Vector2>, radius: Float) {
        points.forEachIndexed { index, point ->
            if (!isCircleDrivable(point, radius)) {
                out += "$group[$index]=(${point.x},${point.y}) is not drivable with radius $radius"
            }
            if (isHazardAt(point, radius)) out += "$group[$index]=(${point.x},${point.y}) overlaps a hazard"
            // Only the core counts here, not the wider danger band used by isWhirlpoolDanger.
            if (whirlpools.any { it.distanceTo(point) <= it.coreRadius + radius }) {
                out += "$group[$index]=(${point.x},${point.y}) sits in a whirlpool core"
            }
            if (icebergHits(point, radius)) {
                out += "$group[$index]=(${point.x},${point.y}) sits inside an iceberg"
            }
            if (driftLogPathHits(point, radius)) {
                out += "$group[$index]=(${point.x},${point.y}) sits on a drift-log path"
            }
        }
    }

    private fun classifyCells(): Array<Array<ArenaLayout.CellKind>> {
        val cols = ArenaLayout.COLS
        val rows = ArenaLayout.ROWS
        // Drivability and land are computed once per cell up front, because the neighbour checks
        // below read each cell up to four more times.
        val drivable = Array(cols) { ix ->
            BooleanArray(rows) { iz ->
                isDrivable(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz))
            }
        }
        val land = Array(cols) { ix ->
            BooleanArray(rows) { iz ->
                isLand(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz))
            }
        }
        return Array(cols) { ix ->
            Array(rows) { iz ->
                val x = ArenaLayout.cellCenterX(ix)
                val z = ArenaLayout.cellCenterZ(iz)
                // Order matters: a drivable cell is never a border, and border cells are tested
                // before open water so the rim around the track is always drawn.
                when {
                    drivable[ix][iz] -> when {
                        // A pit is only drawn on drivable cells, judged by whether the cell centre
                        // lies inside it.
                        hazardPits.any { inRect(x, z, it) } -> ArenaLayout.CellKind.Pit
                        land[ix][iz] -> ArenaLayout.CellKind.Road
                        else -> ArenaLayout.CellKind.Deck
                    }
                    adjacent(cols, rows, ix, iz) { a, b -> drivable[a][b] } -> when {
                        // A border cell that is not land is a parapet on open water; land borders
                        // take the colour of a nearby pod, or plain coast.
                        !land[ix][iz] -> ArenaLayout.CellKind.Parapet
                        else -> when (podStyleAt(x, z)) {
                            ArenaLayout.PodStyle.Magenta -> ArenaLayout.CellKind.CurbMagenta
                            ArenaLayout.PodStyle.Stripe -> ArenaLayout.CellKind.CurbStripe
                            ArenaLayout.PodStyle.Rock, null -> ArenaLayout.CellKind.Coast
                        }
                    }
                    !land[ix][iz] -> ArenaLayout.CellKind.Water
                    // Land touching water that no hull can reach gets a coast edge; the rest is
                    // turf.
                    adjacent(cols, rows, ix, iz) { a, b -> isWater(drivable, land, a, b) } ->
                        ArenaLayout.CellKind.Coast
                    else -> ArenaLayout.CellKind.Turf
                }
            }
        }
    }

    private fun isWater(drivable: Array<BooleanArray>, land: Array<BooleanArray>, ix: Int, iz: Int): Boolean =
        !drivable[ix][iz] && !land[ix][iz]

    private fun podStyleAt(x: Float, z: Float): ArenaLayout.PodStyle? =
        pods.firstOrNull { blobDistance(x, z, it.blob) <= GameConstants.designToWorld(45f) }?.style

    /**
     * Greedy merge: rows of blocked cells are run-length encoded by elevation,
     * then consecutive rows that share the exact same run are stitched into one
     * rectangle, so each obstacle is a single flat slab.
     */
    private fun mergeBlockedCells(): List<Obstacle> {
        // Obstacles are built in a world space where each cell is 60 units on a side, starting
        // from zero.
        val cell = 60f
        val cols = ArenaLayout.COLS
        val rows = ArenaLayout.ROWS
        val result = mutableListOf<Obstacle>()
        val open = mutableMapOf<Run, Int>()
        for (iz in 0 until rows) {
            val runs = mutableListOf<Run>()
            var start = -1
            var startElevation = 0f
            var ix = 0
            while (ix <= cols) {
                // The loop runs one step past the last column so a run still open at the right
                // edge is flushed; at ix == cols nothing is blocked.
                val blocked = ix < cols && isBlockedCell(ix, iz)
                val elevation = if (blocked) cellElevation(ix, iz) else 0f
                // A run closes either when the cell is free or when its height changes, so one row
                // can hold two touching runs at different elevations.
                if (start >= 0 && (!blocked || elevation != startElevation)) {
                    runs.add(Run(start, ix - 1, startElevation)); start = -1
                }
                if (blocked && start < 0) {
                    start = ix
                    startElevation = elevation
                }
                ix++
            }
            val next = mutableMapOf<Run, Int>()
            for (run in runs) {
                // A run identical to one open in the previous row keeps that row's start and grows
                // downward; otherwise it starts a new slab at this row.
                next[run] = open.remove(run) ?: iz
            }
            // Whatever remains in open had no exact match this row, so it ends here with height
            // (iz - startRow) cells; e.g. rows 2..4 closing at iz = 5 give 3 * 60 = 180.
            for ((run, startRow) in open) {
                result.add(
                    Obstacle(
                        run.ix0 * cell,
                        startRow * cell,
                        (run.ix1 - run.ix0 + 1) * cell,
                        (iz - startRow) * cell,
                        run.elevation,
                    ),
                )
            }
            open.clear()
            open.putAll(next)
        }
        // Slabs still open after the last row run to the bottom edge of the grid.
        for ((run, startRow) in open) {
            result.add(
                Obstacle(
                    run.ix0 * cell,
                    startRow * cell,
                    (run.ix1 - run.ix0 + 1) * cell,
                    (rows - startRow) * cell,
                    run.elevation,
                ),
            )
        }
        return result
    }

    /**
     * One horizontal strip of blocked cells. [elevation] is part of its
     * identity: runs only merge down the map when the height matches.
     */
    private data class Run(val ix0: Int, val ix1: Int, val elevation: Float)

    /**
     * How high a cell's floor sits: the elevation of its kind, or the terrain
     * height for turf cells.
     */
    fun cellElevation(ix: Int, iz: Int): Float {
        /**
         * This reads cellKinds, so it triggers classification on first use; cellKinds itself never
         * calls back into it.
         */
        val kind = cellKinds[ix][iz]
        if (kind != ArenaLayout.CellKind.Turf) return kind.elevation
        return turfElevationAt(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz))
    }

    /**
     * Turf terrain height: highest near the last pod, raised near any pod,
     * almost flat elsewhere.
     */
    fun turfElevationAt(x: Float, z: Float): Float {
        val cove = pods.lastOrNull()
        // The check near the last pod comes first, so its lower height wins over the raised 28
        // that any pod, including this one, would give.
        if (cove != null && blobDistance(x, z, cove.blob) <= GameConstants.designToWorld(60f)) return 12.4f
        if (pods.any { blobDistance(x, z, it.blob) <= GameConstants.designToWorld(30f) }) return 28f
        return 0.35f
    }

    /**
     * Every cell that is not drivable floor becomes part of a solid slab, including water and
     * turf.
     */
    private fun isBlockedCell(ix: Int, iz: Int): Boolean = when (cellKinds[ix][iz]) {
        ArenaLayout.CellKind.Road,
        ArenaLayout.CellKind.Deck,
        ArenaLayout.CellKind.Pit -> false
        else -> true
    }

    /**
     * Only the four side neighbours count, not the diagonals, and cells outside the grid are never
     * checked.
     */
    private fun adjacent(cols: Int, rows: Int, ix: Int, iz: Int, predicate: (Int, Int) -> Boolean): Boolean =
        (ix > 0 && predicate(ix - 1, iz)) ||
            (ix < cols - 1 && predicate(ix + 1, iz)) ||
            (iz > 0 && predicate(ix, iz - 1)) ||
            (iz < rows - 1 && predicate(ix, iz + 1))

    companion object {
        /**
         * The fraction of a whirlpool's band outside its core that already
         * counts as danger.
         */
        private const val NAVIGATION_DANGER_BAND = 0.55f

        /** The lowest arch peak a boat can pass under. */
        const val MIN_ARCH_CLEARANCE = 96f

        /** Beacon Bay, taken from the roster. */
        val beaconBay: ArenaDefinition get() = ArenaRoster.beaconBay
    }
}
