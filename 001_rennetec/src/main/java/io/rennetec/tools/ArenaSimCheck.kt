/*
 * Checks the arena layout once, then drives the game engine through several seeded matches at a
 * fixed 60 Hz step with scripted player input. Any violated check throws, which ends the program
 * with an error. The static pass covers authored positions, boost pads, hazards, the spawn
 * fallback and the bridge. Each simulation tallies feedback events, diffs kart health between
 * steps and builds a GPU frame now and then. After each match it prints a summary, then asserts
 * bounds, completion and combat activity.
 */
package io.rennetec.tools

import io.rennetec.game.ArenaLayout
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameConstants
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.MatchPhase
import io.rennetec.game.Obstacle
import io.rennetec.game.PickupKind
import io.rennetec.game.PlayerInput
import io.rennetec.game.Vector2
import io.rennetec.game.randomSpawn
import io.rennetec.render.gpu.GpuSceneFactory
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Each seed gets its own engine in runSimulation, so a failing seed can be rerun alone with the
 * same results.
 */
private val SIMULATION_SEEDS = listOf(23063, 4951, 49374)
private const val STEPS_PER_SECOND = 60f
/**
 * Each engine.update advances 1/60 s, so step counts convert to seconds by dividing by 60.
 */
private const val FIXED_DELTA = 1f / STEPS_PER_SECOND
private const val FINISH_GRACE_SEC = 2f
/**
 * 360 steps at 60 steps per second is a 6 s limit on one unbroken slow stretch for a living bot.
 */
private const val MAX_BOT_LOW_SPEED_STEPS = 360
/**
 * Both minimums apply to totals across one whole run and are only checked after its loop ends.
 */
private const val MIN_COMBAT_KNOCKOUTS = 20
private const val MIN_PICKUP_COLLECTIONS = 80

/**
 * Pure JVM simulation guard for the gameplay loop and island arena.
 *
 * Exits non-zero if a kart strays outside the walkable arena, a kart ever
 * intrudes inside an island body, the match does not finish within a generous
 * simulated-time budget, or core combat systems stop producing activity.
 */
fun main() {
    // The static layout checks run before any simulation, so a broken layout fails before any
    // match time is spent.
    validateExpandedArena()
    validateBridgeGeometry()
    val authoredViolations = GameEngine.authoredPositionViolations()
    check(authoredViolations.isEmpty()) {
        "invalid authored arena positions:\n${authoredViolations.joinToString("\n")}"
    }
    // The pad centre is the rectangle's midpoint: a pad at x=100 with width 80 gives centre x=140,
    // which must fit a radius-28 circle.
    ArenaLayout.boostPads.forEachIndexed { index, pad ->
        val center = Vector2(pad.x + pad.width * 0.5f, pad.y + pad.height * 0.5f)
        check(ArenaLayout.isCircleDrivable(center, 28f)) {
            "boost pad $index is not drivable at $center"
        }
    }
    // Hazard centres are tested as a single point on the road, not as a circle.
    ArenaLayout.hazardPits.forEachIndexed { index, pit ->
        val center = Vector2(pit.x + pit.width * 0.5f, pit.y + pit.height * 0.5f)
        check(ArenaLayout.isDrivable(center.x, center.y)) {
            "hazard $index is not on the road at $center"
        }
    }
    // With ZeroRandom as the rng and no existing karts, the returned spawn must pass the same
    // three radius-44 tests: drivable, clear of hazards and clear of solid obstacles.
    val forcedFallback = randomSpawn(
        rng = ZeroRandom,
        obstacles = ArenaLayout.solidObstacles,
        existing = emptyList(),
    )
    check(ArenaLayout.isCircleDrivable(forcedFallback, 44f)) {
        "randomSpawn fallback is not drivable: $forcedFallback"
    }
    check(!ArenaLayout.isHazardAt(forcedFallback, 44f)) {
        "randomSpawn fallback intersects a hazard: $forcedFallback"
    }
    check(ArenaLayout.solidObstacles.none { it.intersectsCircle(forcedFallback, 44f) }) {
        "randomSpawn fallback intersects an obstacle: $forcedFallback"
    }
    // Seeds run in list order, and the first failed check stops the remaining seeds.
    SIMULATION_SEEDS.forEach(::runSimulation)
}

private fun validateExpandedArena() {
    // The grid must be exactly 96 by 64 cells, and designToWorld must map (2700, 1800) to (2880,
    // 1920) within 0.0005 on each axis.
    check(ArenaLayout.COLS == 96 && ArenaLayout.ROWS == 64) {
        "arena/grid mismatch: ${ArenaLayout.COLS} x ${ArenaLayout.ROWS} cells at 60.0"
    }
    check(ArenaLayout.COLS * ArenaLayout.ROWS == 6_144) { "navigation grid lost cells" }
    val center = GameConstants.designToWorld(2700f, 1800f)
    check(abs(center.x - 2880f) <= 0.0005f)
    check(abs(center.y - 1920f) <= 0.0005f)
}

private fun runSimulation(seed: Int) {
    // A fresh engine and scene factory per seed keep state from leaking between runs.
    val engine = GameEngine(Random(seed))
    val sceneFactory = GpuSceneFactory()
    var framesValidated = 0
    var worstViolation = 0f
    var insideIslandSteps = 0
    var steps = 0
    // ids already counted are kept here; add returns false for a repeat, so the filter below keeps
    // only events not seen in an earlier snapshot.
    val seenEventIds = linkedSetOf<Int>()
    var pickupCollections = 0
    var knockouts = 0
    var driftBoosts = 0
    var rapidShots = 0
    var rocketShots = 0
    var healthDamageTaken = 0
    // Every PickupKind starts at zero so that sums and the nonZero printout include each kind
    // consistently.
    val shotsBySource = PickupKind.entries.associateWith { 0 }.toMutableMap()
    val damageBySource = PickupKind.entries.associateWith { 0 }.toMutableMap()
    val knockoutsBySource = PickupKind.entries.associateWith { 0 }.toMutableMap()
    var environmentDamage = 0
    var environmentKnockouts = 0
    var nonlethalDamageEvents = 0
    // This starts at 100 and only drops on a hit that leaves the kart alive, so it stays 100 if no
    // such hit happens.
    var minimumIntermediateHealth = 100
    var aliveSpeedTotal = 0.0
    var aliveSpeedSamples = 0L
    var peakAliveSpeed = 0f
    val pickupKinds = PickupKind.entries.associateWith { 0 }.toMutableMap()
    // This holds the current run of consecutive slow steps per bot, while longestStopByBot keeps
    // each bot's record.
    val stoppedBotSteps = LinkedHashMap<Int, Int>()
    val longestStopByBot = LinkedHashMap<Int, Int>()
    var longestBotStop = 0
    var longestBotStopKartId = -1
    // 12,901 steps at 60 per second caps a run at about 215 s of simulated time.
    val maximumSteps = 12_901
    // The snapshot is taken before the loop so matchOver is tested before the first update.
    var snapshot = engine.snapshot()

    while (steps < maximumSteps && !snapshot.matchOver) {
        // step keeps the index before the increment and is used for the input pattern and in
        // failure messages.
        val step = steps
        // Fire is pressed on steps 0, 37, 74 and so on, with action and actionPressed both set to
        // the same value.
        val firePressed = step % 37 == 0
        // Health before the update is keyed by kart id so that damage can be diffed after the
        // update.
        val previousHealth = snapshot.karts.associate { it.id to it.health }
        // step/240 groups steps into 4 s blocks, and every fifth block reverses at -0.6 throttle
        // (steps 960–1199, 2160–2399 and so on). Steer sums two sines and stays within about ±1.4.
        engine.update(
            FIXED_DELTA,
            PlayerInput(
                throttle = if ((step / 240) % 5 == 4) -0.6f else 1f,
                steer = sin(step * 0.011f) + 0.4f * sin(step * 0.0037f),
                action = firePressed,
                actionPressed = firePressed,
            ),
        )
        steps++
        snapshot = engine.snapshot()
        // Every snapshot is checked for non-finite values and invalid state right after its
        // update.
        validateFiniteSnapshot(snapshot, step)
        for (event in snapshot.events.filter { seenEventIds.add(it.id) }) {
            when (event.kind) {
                FeedbackEventKind.MuzzleFlash -> {
                    event.pickupKind?.let { shotsBySource[it] = (shotsBySource[it] ?: 0) + 1 }
                    // A shot counts as rapid when it is DeckGun or its amount is below 1, so a
                    // non-DeckGun shot of amount 0.5 is still rapid.
                    if (event.pickupKind == PickupKind.DeckGun || event.amount < 1f) {
                        rapidShots++
                    } else {
                        rocketShots++
                    }
                }
                FeedbackEventKind.KartHit -> {
                    // The amount is truncated and floored at zero (12.9 gives 12, -3 gives 0). A
                    // hit with no pickupKind is counted as environmental.
                    val appliedDamage = event.amount.toInt().coerceAtLeast(0)
                    event.pickupKind?.let {
                        damageBySource[it] = (damageBySource[it] ?: 0) + appliedDamage
                    } ?: run { environmentDamage += appliedDamage }
                }
                FeedbackEventKind.Knockout -> {
                    // A knockout with no pickupKind goes to environmentKnockouts, so the
                    // per-source sum can later equal the total.
                    knockouts++
                    event.pickupKind?.let { knockoutsBySource[it] = (knockoutsBySource[it] ?: 0) + 1 }
                        ?: run { environmentKnockouts++ }
                }
                FeedbackEventKind.PickupCollected -> {
                    pickupCollections++
                    event.pickupKind?.let { pickupKinds[it] = (pickupKinds[it] ?: 0) + 1 }
                }
                FeedbackEventKind.DriftBoost -> driftBoosts++
                else -> Unit
            }
        }
        // A kart absent from the pre-update map falls back to its own health, so no damage is
        // counted for it. A rise in health is ignored.
        for (kart in snapshot.karts) {
            val before = previousHealth[kart.id] ?: kart.health
            if (kart.health < before) {
                healthDamageTaken += before - kart.health
                if (kart.health > 0) {
                    nonlethalDamageEvents++
                    minimumIntermediateHealth = minOf(
                        minimumIntermediateHealth,
                        kart.health,
                    )
                }
            }
        }

        // Every 90th step (1.5 s) a GPU frame is built, so the scene factory is exercised on live
        // states, and an exception there fails the run.
        if (step % 90 == 0) {
            sceneFactory.createFrame(snapshot)
            framesValidated++
        }

        for (kart in snapshot.karts) {
            // The engine's Vector2.y is read as the world z axis here.
            val x = kart.position.x
            val z = kart.position.y
            check(x.isFinite() && z.isFinite()) { "non-finite kart position at step $step: ${kart.position}" }
            // The largest of the four edge excursions is negative while the kart is inside.
            // worstViolation starts at 0, so only real escapes raise it, for example 5 for x = -5.
            maxOf(
                -x,
                -z,
                x - GameConstants.ARENA_WIDTH,
                z - GameConstants.ARENA_HEIGHT,
            ).let { if (it > worstViolation) worstViolation = it }
            // Only a genuine interior breach counts (more than 30 px deep).
            if (kart.alive && ArenaLayout.solidObstacles.any { island ->
                    x > island.x + 30f && x < island.x + island.width - 30f &&
                        z > island.y + 30f && z < island.y + island.height - 30f
                }
            ) {
                // Each offending kart adds one per step, so two karts inside an island during the
                // same step add 2.
                insideIslandSteps++
            }
            // Only living bots after the countdown build up a slow run. The player, dead karts and
            // countdown steps reset the run to zero.
            if (!kart.isPlayer && kart.alive && snapshot.phase != MatchPhase.Countdown) {
                // Any step at speed 24 or more resets the run, so 361 slow steps in a row breach
                // the 360-step budget.
                val stopped = if (kart.velocity.length() < 24f) {
                    (stoppedBotSteps[kart.id] ?: 0) + 1
                } else 0
                stoppedBotSteps[kart.id] = stopped
                val previous = longestStopByBot[kart.id] ?: 0
                if (stopped > previous) {
                    longestStopByBot[kart.id] = stopped
                }
                // The strict > keeps the first bot to reach the overall record.
                if (stopped > longestBotStop) {
                    longestBotStop = stopped
                    longestBotStopKartId = kart.id
                }
            } else {
                stoppedBotSteps[kart.id] = 0
            }
            // The speed samples include the player, but only while alive and outside the
            // countdown.
            if (kart.alive && snapshot.phase != MatchPhase.Countdown) {
                val speed = kart.velocity.length()
                aliveSpeedTotal += speed
                aliveSpeedSamples++
                if (speed > peakAliveSpeed) peakAliveSpeed = speed
            }
        }
    }

    // One more frame is built for the final state, whether the match finished or hit the step cap.
    val end = engine.snapshot()
    sceneFactory.createFrame(end)
    framesValidated++
    println(
        "[sim] seed=$seed steps=$steps simMinutes=${steps / (STEPS_PER_SECOND * 60f)} " +
            "ticks=${end.simulationTick} framesValidated=$framesValidated",
    )
    println("[sim] worst out-of-bounds excursion: $worstViolation (kart radius 28.0)")
    println("[sim] kart-deep-inside-island samples: $insideIslandSteps")
    println(
        "[sim] scores=${end.karts.map { it.score }} pickupsAlive=${end.pickups.count { it.alive }} " +
            "phase=${end.phase} winner=${end.winnerId}",
    )
    // Match activity: proves the AI/combat loop is actually fighting.
    val liveMinutes = end.matchTimeSec.coerceAtLeast(FIXED_DELTA) / 60f
    // liveMinutes is floored at one step's worth of seconds, so koPerMinute never divides by zero.
    println(
        "[sim] activity pickups=$pickupCollections knockouts=$knockouts " +
            "driftBoosts=$driftBoosts longestBotStopSteps=$longestBotStop " +
            "longestBotStopSec=${longestBotStop / STEPS_PER_SECOND} kart=$longestBotStopKartId " +
            "byBot=${longestStopByBot.toSortedMap()}",
    )
    println(
        "[sim] weapons rapidShots=$rapidShots rocketShots=$rocketShots pickupKinds=$pickupKinds",
    )
    println(
        "[sim] sources shots=${shotsBySource.nonZero()} " +
            "damage=${damageBySource.nonZero()}+$environmentDamage environmental " +
            "knockouts=${knockoutsBySource.nonZero()}+$environmentKnockouts environmental",
    )
    // The recovery maps are sorted by key so the output order stays stable across runs.
    println(
        "[sim] hardRecoveries counts=${engine.botHardRecoveryCounts().toSortedMap()} " +
            "locations=${engine.botHardRecoveryLocations().toSortedMap().mapValues { (_, points) ->
                points.joinToString(prefix = "[", postfix = "]") { "(${it.x.toInt()},${it.y.toInt()})" }
            }}",
    )
    println(
        "[sim] health damage=$healthDamageTaken nonlethalEvents=$nonlethalDamageEvents " +
            "minIntermediate=$minimumIntermediateHealth koPerMinute=${knockouts / liveMinutes}",
    )
    // With zero samples the average is reported as 0 rather than NaN.
    val averageAliveSpeed = if (aliveSpeedSamples > 0L) {
        aliveSpeedTotal / aliveSpeedSamples
    } else 0.0
    println(
        "[sim] motion averageAliveSpeed=${"%.2f".format(averageAliveSpeed)} " +
            "peakAliveSpeed=${"%.2f".format(peakAliveSpeed)} " +
            "baseMax=530.0 boostMax=650.0",
    )
    println(
        "[sim] final positions=${end.karts.map { kart -> kart.position }.joinToString {
            "(${it.x.toInt()},${it.y.toInt()})"
        }}",
    )

    // A kart may overshoot an arena edge by at most 1 unit.
    check(worstViolation <= 1f) { "kart escaped the arena by $worstViolation" }
    check(insideIslandSteps == 0) { "karts spent $insideIslandSteps samples inside solid islands" }
    // Reaching the step cap without the Finished phase fails here.
    check(end.matchOver && end.phase == MatchPhase.Finished) {
        "match did not complete within $maximumSteps steps: " +
            "phase=${end.phase} live=${end.matchTimeSec} overtime=${end.overtimeRemainingSec}"
    }
    // More than 180 ticks is required; at 60 per second that is over 3 s of simulation.
    check(end.simulationTick > 180L) {
        "simulation did not advance beyond countdown"
    }
    check(end.karts.sumOf { it.score } > 0) { "combat produced no score" }
    check(pickupCollections > 0) { "simulation collected no pickups" }
    check(knockouts > 0) { "simulation produced no knockouts" }
    check(knockouts >= MIN_COMBAT_KNOCKOUTS) {
        "combat produced only $knockouts knockouts; expected at least $MIN_COMBAT_KNOCKOUTS"
    }
    check(pickupCollections >= MIN_PICKUP_COLLECTIONS) {
        "bots collected only $pickupCollections pickups; " +
            "expected at least $MIN_PICKUP_COLLECTIONS"
    }
    check(rapidShots > 0) {
        "simulation never exercised RapidFire"
    }
    // The lowest health seen after a survived hit must lie between 1 and 99.
    check(
        nonlethalDamageEvents > 0 &&
            minimumIntermediateHealth in 1 until 100,
    ) {
        "simulation never observed an intermediate health state"
    }
    // Per-source damage plus environmental damage must equal the observed health drops. For
    // example, weapon hits of 12 and 8 plus an environmental 5 require 25 points lost in total.
    val attributedDamage = damageBySource.values.sum() + environmentDamage
    check(attributedDamage == healthDamageTaken) {
        "source damage attribution $attributedDamage does not match observed $healthDamageTaken"
    }
    val attributedKnockouts = knockoutsBySource.values.sum() + environmentKnockouts
    check(attributedKnockouts == knockouts) {
        "source KO attribution $attributedKnockouts does not match observed $knockouts"
    }
    // The message converts steps to seconds: 360 steps is reported as 6.0 s.
    check(longestBotStop <= MAX_BOT_LOW_SPEED_STEPS) {
        "bot $longestBotStopKartId stayed alive below 24 speed for " +
            "$longestBotStop steps (${longestBotStop / STEPS_PER_SECOND}s), " +
            "above the ${MAX_BOT_LOW_SPEED_STEPS / STEPS_PER_SECOND}s budget"
    }

    println("[sim] OK")
}

private fun validateBridgeGeometry() {
    val bridge = ArenaLayout.centralBridge
    // When the bridge is disabled, every bridge check is skipped.
    if (!bridge.enabled) return

    // The probe sits at the bridge's centre x, halfway along its z span, and must fit a radius-28
    // hull at water level.
    val centerLane = Vector2(
        x = bridge.centerX,
        y = (bridge.spanStartZ + bridge.spanEndZ) * 0.5f,
    )
    check(ArenaLayout.isCircleDrivable(centerLane, 28f)) {
        "bridge passage is not drivable for a hull: $centerLane"
    }
    check(abs(ArenaLayout.surfaceHeightAt(centerLane)) < 0.01f) {
        "water under the arch must stay at lagoon level, got ${ArenaLayout.surfaceHeightAt(centerLane)}"
    }
    // The arch soffit must reach at least 96 at the centre and come down to 0.01 or less at
    // safeMinX and safeMaxX.
    check(bridge.soffitHeightAt(bridge.centerX) >= 96f) {
        "arch peak ${bridge.soffitHeightAt(bridge.centerX)} is too low for a boat"
    }
    check(bridge.soffitHeightAt(bridge.safeMinX) <= 0.01f &&
        bridge.soffitHeightAt(bridge.safeMaxX) <= 0.01f
    ) {
        "arch soffit must meet the water at both piers"
    }
    // The safe passage between the piers must be at least 150.2 wide.
    check(
        bridge.safeMaxX - bridge.safeMinX >= 150.2f,
    ) {
        "bridge passage is narrower than a hull"
    }
    bridge.edgeObstacles.forEachIndexed { index, pier ->
        val center = Vector2(
            x = pier.x + pier.width * 0.5f,
            y = pier.y + pier.height * 0.5f,
        )
        // contains uses equality, so each pier must be an element of solidObstacles. Its centre
        // must also be undrivable even at radius 1.
        check(ArenaLayout.solidObstacles.contains(pier)) { "bridge pier $index is not collidable" }
        check(!ArenaLayout.isCircleDrivable(center, 1f)) {
            "bridge pier $index is marked drivable"
        }
        // A pier's elevation must match deckHeight within 0.01.
        check(abs(pier.elevation - bridge.deckHeight) < 0.01f) {
            "bridge pier $index must stand at the crown so shots cannot pass through the brick"
        }
    }
}

/**
 * Zero counts are dropped so the printed source maps list only kinds that actually occurred.
 */
private fun Map<PickupKind, Int>.nonZero(): Map<PickupKind, Int> = filterValues { it > 0 }

private fun validateFiniteSnapshot(snapshot: GameSnapshot, step: Int) {
    // The local helpers capture step, so every failure message names the step where the bad value
    // appeared.
    fun requireFinite(value: Float, label: String) {
        check(value.isFinite()) { "$label became non-finite at step $step: $value" }
    }
    fun requireFiniteVector(value: Vector2, label: String) {
        requireFinite(value.x, "$label.x")
        requireFinite(value.y, "$label.y")
    }
    requireFinite(snapshot.matchTimeSec, "matchTimeSec")
    requireFinite(snapshot.matchTimeRemainingSec, "matchTimeRemainingSec")
    requireFinite(snapshot.openingCountdownSec, "openingCountdownSec")
    requireFinite(snapshot.overtimeRemainingSec, "overtimeRemainingSec")
    requireFinite(snapshot.interpolationAlpha, "interpolationAlpha")
    for (kart in snapshot.karts) {
        // Health must lie in 0..100 inclusive at every step.
        check(kart.health in 0..100) {
            "kart[${kart.id}] health out of range at step $step: ${kart.health}"
        }
        check(kart.heldAmmo >= 0) { "kart[${kart.id}] has negative ammo at step $step" }
        val magazine = kart.heldPickup
        // Automatic magazines hold 1–18 rounds and NetGun exactly 1 round without rapid-fire
        // armed. With anything else held, or nothing, ammo must be 0 and rapid fire disarmed.
        if (magazine != null && magazine.isAutomatic) {
            check(kart.heldAmmo in 1 until 19) {
                "kart[${kart.id}] $magazine ammo invalid at step $step: ${kart.heldAmmo}"
            }
        } else if (magazine == PickupKind.NetGun) {
            check(kart.heldAmmo in 1 until 2) {
                "kart[${kart.id}] snowball ammo invalid at step $step: ${kart.heldAmmo}"
            }
            check(!kart.rapidFireArmed) {
                "kart[${kart.id}] armed hold-to-fire while holding a shotgun blast"
            }
        } else {
            check(kart.heldAmmo == 0 && !kart.rapidFireArmed) {
                "kart[${kart.id}] retained automatic-weapon state without a magazine at step $step"
            }
        }
        requireFiniteVector(kart.position, "kart[${kart.id}].position")
        requireFiniteVector(kart.previousPosition, "kart[${kart.id}].previousPosition")
        requireFiniteVector(kart.velocity, "kart[${kart.id}].velocity")
        requireFinite(kart.angle, "kart[${kart.id}].angle")
        requireFinite(kart.previousAngle, "kart[${kart.id}].previousAngle")
        requireFinite(kart.fireCooldown, "kart[${kart.id}].fireCooldown")
        requireFinite(kart.respawnTimer, "kart[${kart.id}].respawnTimer")
        requireFinite(kart.invulnerabilityTimer, "kart[${kart.id}].invulnerabilityTimer")
        requireFinite(kart.shieldTimer, "kart[${kart.id}].shieldTimer")
        requireFinite(kart.driftCharge, "kart[${kart.id}].driftCharge")
        requireFinite(kart.driftBoostTimer, "kart[${kart.id}].driftBoostTimer")
    }
    for (projectile in snapshot.projectiles) {
        requireFiniteVector(projectile.position, "projectile[${projectile.id}].position")
        requireFiniteVector(
            projectile.previousPosition,
            "projectile[${projectile.id}].previousPosition",
        )
        requireFiniteVector(projectile.velocity, "projectile[${projectile.id}].velocity")
        requireFinite(projectile.lifetime, "projectile[${projectile.id}].lifetime")
    }
    for (mine in snapshot.mines) {
        requireFiniteVector(mine.position, "mine[${mine.id}].position")
        requireFinite(mine.armTimer, "mine[${mine.id}].armTimer")
        requireFinite(mine.lifetime, "mine[${mine.id}].lifetime")
    }
    for (pickup in snapshot.pickups) {
        requireFiniteVector(pickup.position, "pickup[${pickup.id}].position")
        // Pickups must keep a radius-43 clearance every step, just under the radius 44 used for
        // the spawn fallback.
        check(ArenaLayout.isCircleDrivable(pickup.position, 43f)) {
            "pickup[${pickup.id}] left the radius-safe surface at step $step: ${pickup.position}"
        }
        check(!ArenaLayout.isHazardAt(pickup.position, 43f)) {
            "pickup[${pickup.id}] intersects a hazard at step $step: ${pickup.position}"
        }
        check(ArenaLayout.solidObstacles.none { it.intersectsCircle(pickup.position, 43f) }) {
            "pickup[${pickup.id}] intersects an obstacle at step $step: ${pickup.position}"
        }
    }
    for (event in snapshot.events) {
        requireFiniteVector(event.position, "event[${event.id}].position")
        requireFiniteVector(event.direction, "event[${event.id}].direction")
        requireFinite(event.ageSec, "event[${event.id}].ageSec")
        requireFinite(event.amount, "event[${event.id}].amount")
    }
}

/**
 * The point is clamped to the rectangle to find its nearest point. For a box spanning x 0..100, a
 * point at x=130, y inside gives dx=30, and 900 ≤ 44² = 1936, so it intersects. Touching the edge
 * counts as intersecting.
 */
private fun Obstacle.intersectsCircle(point: Vector2, radius: Float): Boolean {
    val nearestX = point.x.coerceIn(x, x + width)
    val nearestY = point.y.coerceIn(y, y + height)
    val dx = point.x - nearestX
    val dy = point.y - nearestY
    return dx * dx + dy * dy <= radius * radius
}
