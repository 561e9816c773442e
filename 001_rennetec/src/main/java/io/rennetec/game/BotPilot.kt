/*
 * Computes per-step controls for computer-driven karts and keeps a Brain of timers and routing
 * state per kart id. think picks a goal and asks route for a waypoint on a NavGrid of open-water
 * cells, which is rebuilt when the active arena object changes. It then turns that waypoint into
 * steer and throttle and lets wantsAction decide on firing. stuck runs after the step and feeds
 * back through the Brain: it sets the reverse timer that think obeys, or returns true to request a
 * lift. NavGrid answers line-of-sight, nearest-cell and breadth-first distance queries over a
 * fixed 40-unit grid.
 */
package io.rennetec.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.random.Random

/**
 * Drives the karts no human holds: picks a crate or a rival, routes around land on a
 * coarse grid of open water, fires when a shot can land, and backs out of (or, at worst,
 * is lifted out of) spots where it got stuck.
 */
internal class BotPilot(private val random: Random) {
    /**
     * Mutable per-kart state. Brains are created lazily by think or stuck and removed only by
     * clear or forget, so a reused kart id keeps the old state unless forget is called.
     */
    private class Brain {
        /**
         * Seconds spent at a crawl. It drains rather than resets when the kart speeds up, so a
         * short burst of speed does not erase it.
         */
        var slowSec = 0f
        var reverseSec = 0f
        /**
         * Lowered on every stuck call and allowed to go negative. A new reverse starts only once
         * it is at or below zero.
         */
        var reverseCooldown = 0f
        var reverseSteer = 1f
        var holdSec = 0f
        var lastAction = false
        var replanSec = 0f
        var waypoint: Vector2? = null
        /**
         * -1 means no field has been built yet. The value is compared with the goal cell so the
         * distance field is rebuilt only when the goal moves into another cell.
         */
        var fieldGoal = -1
        var field: IntArray? = null
        /**
         * Where the current no-progress window began; anchorSec counts time spent within 150 units
         * of it.
         */
        var anchor: Vector2? = null
        var anchorSec = 0f
        var recoveries = 0
        val recoveryLocations = mutableListOf<Vector2>()
    }

    private val brains = HashMap<Int, Brain>()
    private var grid: NavGrid? = null

    fun clear() = brains.clear()

    fun forget(kartId: Int) {
        brains.remove(kartId)
    }

    /**
     * Only karts that have needed at least one lift appear.
     */
    fun recoveryCounts(): Map<Int, Int> =
        brains.filterValues { it.recoveries > 0 }.mapValues { it.value.recoveries }

    /**
     * Each recorded position is copied, so callers cannot move the stored spots.
     */
    fun recoveryLocations(): Map<Int, List<Vector2>> =
        brains.filterValues { it.recoveries > 0 }.mapValues { (_, brain) -> brain.recoveryLocations.map { it.copy() } }

    /**
     * The check uses identity, so an equal but distinct arena object still causes a rebuild and
     * re-cache.
     */
    private fun nav(): NavGrid = grid?.takeIf { it.arena === ArenaLayout.active } ?: NavGrid(ArenaLayout.active).also { grid = it }

    /** This step's controls for the bot driving [kart]; also sets [Kart.aiWantsAction]. */
    fun think(kart: Kart, engine: GameEngine, dt: Float): PlayerInput {
        val brain = brains.getOrPut(kart.id) { Brain() }
        if (!kart.alive) {
            brain.lastAction = false
            kart.aiWantsAction = false
            return PlayerInput()
        }
        // The nearest live kart of any team, found by a linear scan each step.
        val enemy = engine.karts
            .filter { it.alive && it.id != kart.id }
            .minByOrNull { it.position.distanceTo(kart.position) }
        val kind = kart.heldPickup
        // The nearest live pickup this kart did not drop. A rival's decoy buoy has an owner but
        // still passes this filter.
        val crate = engine.pickups
            .filter { it.alive && it.ownerId != kart.id }
            .minByOrNull { it.position.distanceTo(kart.position) }
        // Priority order: with a shield or spikes up, ram the nearest enemy. With nothing to shoot
        // (empty hand, mine or decoy), seek a crate, then an enemy, then the plaza centre. With a
        // gun, aim at the lead point ahead of the enemy.
        val goal = when {
            (kart.shieldTimer > 0f || kart.spikyTimer > 0f) && enemy != null -> enemy.position
            kind == null || kind == PickupKind.SeaMine || kind == PickupKind.DecoyBuoy ->
                crate?.position ?: enemy?.position ?: ArenaLayout.active.plaza.let { Vector2(it.centerX, it.centerZ) }
            enemy != null -> aimPoint(kart, enemy, kind)
            else -> crate?.position ?: kart.position
        }

        brain.replanSec -= dt
        val waypoint = brain.waypoint
        // A new waypoint is planned every 0.2 s, when none exists, or once the kart is within 70
        // units of it. Between replans the old waypoint is followed even if the goal moves.
        if (brain.replanSec <= 0f || waypoint == null || waypoint.distanceTo(kart.position) < 70f) {
            brain.waypoint = route(kart.position, goal, brain)
            brain.replanSec = 0.2f
        }
        val toWaypoint = (brain.waypoint ?: goal) - kart.position
        // Heading error wrapped to [-π, π]. For example, a target at 3.0 rad with the kart at -3.0
        // rad gives 6.0, which wraps to about -0.28, a small left turn instead of a near full
        // circle.
        val turn = wrapAngle(atan2(toWaypoint.y, toWaypoint.x) - kart.angle)
        // A gain of 2.5 saturates the steering once the error exceeds 0.4 rad.
        var steer = (turn * 2.5f).coerceIn(-1f, 1f)
        // Beyond 1.8 rad, with the target well behind, throttle eases to 0.7 while the kart swings
        // round.
        var throttle = if (abs(turn) > 1.8f) 0.7f else 1f
        // A reverse ordered by stuck overrides both controls until its timer runs out.
        if (brain.reverseSec > 0f) {
            brain.reverseSec -= dt
            throttle = -1f
            steer = brain.reverseSteer
        }

        val wants = wantsAction(kart, enemy, kind, brain, engine, dt)
        // Single-shot items need a fresh press, so a held trigger lets go for one step.
        val action = if (wants && brain.lastAction && kind != PickupKind.DeckGun && kind != PickupKind.DepthCharge) false else wants
        brain.lastAction = action
        kart.aiWantsAction = action
        return PlayerInput(throttle, steer, action)
    }

    private fun aimPoint(kart: Kart, enemy: Kart, kind: PickupKind): Vector2 {
        // Lead time is the flight time to the enemy, capped at one second. For example, a torpedo
        // at 1500 units per second against an enemy 900 units away leads by 0.6 s of the enemy's
        // velocity.
        val lead = (enemy.position.distanceTo(kart.position) / CombatRules.shotSpeed(kind)).coerceAtMost(1f)
        return enemy.position + enemy.velocity.scaled(lead)
    }

    private fun wantsAction(kart: Kart, enemy: Kart?, kind: PickupKind?, brain: Brain, engine: GameEngine, dt: Float): Boolean {
        if (kind == null) {
            brain.holdSec = 0f
            return false
        }
        brain.holdSec += dt
        // Whatever is held too long gets used, so the bot goes back to collecting.
        val impatient = brain.holdSec > 7f
        if (enemy == null) return impatient
        val offset = enemy.position - kart.position
        val distance = offset.length()
        val aim = aimPoint(kart, enemy, kind) - kart.position
        val off = abs(wrapAngle(atan2(aim.y, aim.x) - kart.angle))
        // Lazy, so the path check runs only for kinds that use it and only after the distance and
        // angle tests before it have passed.
        val clear by lazy { engine.projectilePathClear(kart.position, enemy.position, GameConstants.MUZZLE_ALTITUDE) }
        // Each kind fires only within its own range and aim cone, measured in radians off the lead
        // point. Broadside, Ironclad and Cutlass skip the line-of-fire test.
        return impatient || when (kind) {
            PickupKind.Torpedo -> distance < 1_300f && off < 0.16f && clear
            PickupKind.DeckGun -> distance < 950f && off < 0.3f && clear
            PickupKind.NetGun -> distance < 650f && off < 0.3f && clear
            PickupKind.Maelstrom -> distance < 1_000f && off < 0.22f && clear
            PickupKind.Surge -> distance < 1_000f && off < 0.6f && clear
            PickupKind.Broadside -> distance in 300f..1_300f && off < 0.2f
            PickupKind.DepthCharge ->
                if (kart.lobChargeSec > 0f) {
                    // Keep charging until the throw reaches the target.
                    kart.lobChargeSec < GameConstants.DEPTH_CHARGE_MAX_CHARGE_SEC && off < 0.5f &&
                        DepthChargeAim.range(DepthChargeAim.charge01(kart.lobChargeSec)) < distance - 30f
                } else distance in 250f..1_500f && off < 0.3f
            PickupKind.Ironclad, PickupKind.Cutlass -> distance < 700f
            // Mines and decoys drop after 1.2 s held, or sooner when a rival within 500 units lies
            // more than 120 degrees off the bow (dot below -0.5 times the distance).
            PickupKind.SeaMine, PickupKind.DecoyBuoy ->
                brain.holdSec > 1.2f || (distance < 500f && offset.dot(Vector2.fromAngle(kart.angle)) < -0.5f * distance)
        }
    }

    /** Straight at the goal when the water between is open, else along the grid's shortest way. */
    private fun route(from: Vector2, goal: Vector2, brain: Brain): Vector2 {
        val nav = nav()
        // The cheap direct check comes first; the distance field is used only when the straight
        // line crosses blocked cells.
        if (nav.lineClear(from, goal)) return goal
        // The goal is snapped to a free cell within six rings. If none is found, the bot heads
        // straight at the raw goal.
        val goalCell = nav.nearestFree(nav.cellOf(goal)) ?: return goal
        // The field is cached per goal cell, so a moving target costs a new breadth-first pass
        // only when it crosses into another cell.
        if (brain.fieldGoal != goalCell || brain.field == null) {
            brain.field = nav.distanceField(goalCell)
            brain.fieldGoal = goalCell
        }
        val field = brain.field ?: return goal
        // The start is snapped to a reachable cell within four rings, because the kart may sit on
        // a cell marked blocked.
        var cell = nav.nearestReached(nav.cellOf(from), field) ?: return goal
        var best: Vector2? = null
        // Walks up to 12 cells downhill. The first step is always kept, and each later step
        // replaces it while its centre is in direct sight, so the result is the last visible cell
        // along the walk. The walk ends early at the goal, where downhill returns null.
        for (step in 0 until 12) {
            cell = nav.downhill(cell, field) ?: break
            val centre = nav.center(cell)
            if (best == null || nav.lineClear(from, centre)) best = centre
        }
        return best ?: goal
    }

    /**
     * Stuck watch after the step: backs out after a second at a crawl and asks for a lift
     * (returns true) after three and a half, or after six seconds without getting anywhere.
     */
    fun stuck(kart: Kart, dt: Float): Boolean {
        val brain = brains.getOrPut(kart.id) { Brain() }
        // Dead or fouled karts reset the crawl timer and anchor, so time spent under a net never
        // counts toward being stuck.
        if (!kart.alive || kart.foulTimer > 0f) {
            brain.slowSec = 0f
            brain.anchor = null
            return false
        }
        brain.reverseCooldown -= dt
        // Below 45 units per second slowSec grows by dt; at or above that speed it drains at the
        // same rate, never below zero.
        if (kart.velocity.length() < 45f) brain.slowSec += dt else brain.slowSec = max(0f, brain.slowSec - dt)
        // A reverse starts after more than one second at a crawl. It lasts 0.7 s and cannot start
        // again until 1.4 s after it began.
        if (brain.slowSec > 1f && brain.reverseSec <= 0f && brain.reverseCooldown <= 0f) {
            brain.reverseSec = 0.7f
            brain.reverseCooldown = 1.4f
            // Reverse steering goes opposite to the kart's last steer input, or to a random side
            // when that input was zero.
            brain.reverseSteer = if (kart.steerInput > 0f) -1f else if (kart.steerInput < 0f) 1f else if (random.nextBoolean()) 1f else -1f
        }
        val anchor = brain.anchor
        if (anchor == null || anchor.distanceTo(kart.position) > 150f) {
            brain.anchor = kart.position.copy()
            brain.anchorSec = 0f
        } else brain.anchorSec += dt
        // Otherwise a lift is due. The count and spot are recorded, and the crawl, reverse, anchor
        // and waypoint state are cleared so checking starts fresh from wherever the kart is
        // placed.
        if (brain.slowSec < 3.5f && brain.anchorSec < 6f) return false
        brain.recoveries++
        brain.recoveryLocations += kart.position.copy()
        brain.slowSec = 0f
        brain.reverseSec = 0f
        brain.anchor = null
        brain.waypoint = null
        return true
    }
}

/** [angle] brought into [-π, π]. */
internal fun wrapAngle(angle: Float): Float {
    // Kotlin's % keeps the sign of the angle, so one correction each way is enough. For example,
    // 7.0 becomes 0.717, and -4.0 becomes 2.283.
    var a = angle % (2f * PI.toFloat())
    if (a > PI) a -= 2f * PI.toFloat()
    if (a < -PI) a += 2f * PI.toFloat()
    return a
}

/** Open-water cells of one arena, [CELL] units on a side, for bot routing. */
internal class NavGrid(val arena: ArenaDefinition) {
    /**
     * Counts truncate, so any strip narrower than one cell at the far edges has no cells of its
     * own; cellOf clamps points there onto the last column or row.
     */
    private val cols = (GameConstants.ARENA_WIDTH / CELL).toInt()
    private val rows = (GameConstants.ARENA_HEIGHT / CELL).toInt()
    /**
     * Computed once per grid. A cell is free when a 56-unit circle at its centre is drivable and
     * the centre is clear of hazards, whirlpools, icebergs and drift-log paths, each checked with
     * its own margin.
     */
    private val free = BooleanArray(cols * rows) { index ->
        val c = center(index)
        arena.isCircleDrivable(c, 56f) && !arena.isHazardAt(c, 40f) && !arena.isWhirlpoolDanger(c, 40f) &&
            !arena.icebergHits(c, 60f) && !arena.driftLogPathHits(c, 45f)
    }

    /**
     * Indices are row-major (y × cols + x), so % gives the column and / gives the row.
     */
    fun center(cell: Int): Vector2 = Vector2((cell % cols + 0.5f) * CELL, (cell / cols + 0.5f) * CELL)

    /**
     * Points outside the arena clamp to edge cells. For example, (95, 10) gives column 2, row 0,
     * index 2.
     */
    fun cellOf(point: Vector2): Int {
        val x = (point.x / CELL).toInt().coerceIn(0, cols - 1)
        val y = (point.y / CELL).toInt().coerceIn(0, rows - 1)
        return y * cols + x
    }

    /** Samples the segment every half cell, skipping the first cell's worth around [from]. */
    fun lineClear(from: Vector2, to: Vector2): Boolean {
        // Starting one cell out keeps the kart's own, possibly blocked, cell from failing the
        // test. A segment shorter than one cell checks only the end cell.
        val length = from.distanceTo(to)
        var travelled = CELL
        while (travelled < length) {
            if (!free[cellOf(from.lerp(to, travelled / length))]) return false
            travelled += CELL * 0.5f
        }
        return free[cellOf(to)]
    }

    /**
     * Scans square rings of Chebyshev radius 0 up to radius and returns the first index that
     * passes the test. Nearer rings always win; within a ring, the lowest row and then the lowest
     * column wins.
     */
    private fun ring(cell: Int, radius: Int, test: (Int) -> Boolean): Int? {
        val cx = cell % cols; val cy = cell / cols
        for (r in 0..radius) {
            for (dy in -r..r) for (dx in -r..r) {
                if (max(abs(dx), abs(dy)) != r) continue
                val x = cx + dx; val y = cy + dy
                if (x in 0 until cols && y in 0 until rows && test(y * cols + x)) return y * cols + x
            }
        }
        return null
    }

    fun nearestFree(cell: Int): Int? = ring(cell, 6) { free[it] }

    /**
     * Int.MAX_VALUE in the field marks a cell the goal cannot reach.
     */
    fun nearestReached(cell: Int, field: IntArray): Int? = ring(cell, 4) { field[it] != Int.MAX_VALUE }

    /** Breadth-first step counts to [goal] over free cells, diagonals only past open corners. */
    fun distanceField(goal: Int): IntArray {
        // Straight and diagonal steps both count 1, so values are king-move step counts around
        // blocked cells. Cells the search never reaches keep Int.MAX_VALUE.
        val field = IntArray(cols * rows) { Int.MAX_VALUE }
        val queue = ArrayDeque<Int>()
        field[goal] = 0
        queue.addLast(goal)
        while (queue.isNotEmpty()) {
            val cell = queue.removeFirst()
            forNeighbours(cell) { next ->
                if (field[next] == Int.MAX_VALUE) {
                    field[next] = field[cell] + 1
                    queue.addLast(next)
                }
            }
        }
        return field
    }

    fun downhill(cell: Int, field: IntArray): Int? {
        var best: Int? = null
        // Picks the neighbour with the smallest value strictly below the current cell's, with the
        // first one found winning ties. It returns null at the goal, where the value is 0, or
        // where no neighbour is lower.
        forNeighbours(cell) { next -> if (field[next] < (best?.let { field[it] } ?: field[cell])) best = next }
        return best
    }

    private inline fun forNeighbours(cell: Int, visit: (Int) -> Unit) {
        val x = cell % cols; val y = cell / cols
        for (dy in -1..1) for (dx in -1..1) {
            if (dx == 0 && dy == 0) continue
            val nx = x + dx; val ny = y + dy
            if (nx !in 0 until cols || ny !in 0 until rows || !free[ny * cols + nx]) continue
            // A diagonal move needs both side cells free, so paths never cut across a blocked
            // corner.
            if (dx != 0 && dy != 0 && (!free[y * cols + nx] || !free[ny * cols + x])) continue
            visit(ny * cols + nx)
        }
    }

    companion object {
        const val CELL = 40f
    }
}
