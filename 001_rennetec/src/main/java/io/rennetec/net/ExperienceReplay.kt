/*
 * Runs a scripted drive of up to seven seconds twice: once on a local engine stepped directly, and
 * once through a predicting RemoteMatch client whose inputs reach an authority engine over delayed
 * queues and whose snapshots come back the same way. Server ticks and render frames are
 * interleaved on one shared timeline in seconds. Both sides are fed the same per-frame input
 * script, and the loop records displayed movement, start times, pickup timing and inventory
 * changes. The results are reduced to a Result with pass thresholds and a CSV row. The simulation
 * swaps the global ArenaLayout, so run restores the previous layout afterwards.
 */
package io.rennetec.net

import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoostPad
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameEngine
import io.rennetec.game.MatchPhase
import io.rennetec.game.Pickup
import io.rennetec.game.PickupKind
import io.rennetec.game.PlayerInput
import io.rennetec.game.Vector2
import io.rennetec.settings.MatchConfig
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Fixed-seed replay that compares offline movement with a predicting online
 * client fed by delayed authoritative snapshots.
 */
object ExperienceReplay {
    /**
     * One authority step at 60 Hz; it is also the time of the first server tick.
     */
    private const val TICK_SECONDS = 1.0 / 60.0

    /**
     * Times are in seconds: oneWay is added to every send, jitter adds a uniform ±jitter offset,
     * and stall holds arrivals that land in the window from 2.0 to 2.0 + stall seconds.
     */
    data class Profile(
        val name: String,
        val oneWay: Double,
        val jitter: Double = 0.0,
        val stall: Double = 0.0,
    )

    /**
     * A non-null kind places one pickup of that kind on the player's path and enables the pickup
     * checks.
     */
    data class Case(val name: String, val kind: PickupKind? = null)

    /**
     * Lag fields are in milliseconds, and pickupLagMs and fireFeedbackMs are -1.0 when the event
     * never happened.
     */
    data class Result(
        val hz: Int,
        val profile: String,
        val scenario: String,
        val distanceRatio: Double,
        val speedErrorP95: Double,
        val positionErrorP95: Double,
        val offlineTopSpeed: Double,
        val onlineTopSpeed: Double,
        val startLagMs: Double,
        val pickupLagMs: Double,
        val fireFeedbackMs: Double,
        val confirmedActions: Int,
        val rejected: Int,
        val inventoryFlickers: Int,
        val trace: String,
    ) {
        /**
         * Start lag may be at most one render frame, e.g. 1000/60 + 0.01 ≈ 16.68 ms at 60 Hz.
         * Scenarios named "pickup_" also need exactly one confirmed action, fire feedback within
         * one frame, and a pickup lag between -40 and 120 ms.
         */
        val passed get() = distanceRatio in 0.94..1.04 &&
            abs(startLagMs) <= 1_000.0 / hz + 0.01 &&
            abs(onlineTopSpeed - offlineTopSpeed) < 1.0 &&
            rejected == 0 && inventoryFlickers == 0 &&
            (!scenario.startsWith("pickup_") ||
                (confirmedActions == 1 && fireFeedbackMs in -0.01..(1_000.0 / hz + 0.1) &&
                    pickupLagMs in -40.0..120.0)) &&
            (profile != "clean40" || scenario != "accelerate" || speedErrorP95 < 1.0) &&
            (profile != "clean40" || scenario != "boost_pad" || speedErrorP95 < 5.0)

        /**
         * Field order matches HEADER, and the trace is left out.
         */
        fun csv() = listOf(hz, profile, scenario, distanceRatio, speedErrorP95,
            positionErrorP95, offlineTopSpeed, onlineTopSpeed, startLagMs, pickupLagMs,
            fireFeedbackMs, confirmedActions, rejected, inventoryFlickers).joinToString(",")
    }

    val profiles = listOf(
        Profile("clean40", 0.020), Profile("latency120", 0.060),
        Profile("jitter300", 0.150, 0.040), Profile("stall175", 0.020, stall = 0.175),
    )

    /**
     * Five movement scenarios, plus one "pickup_" case for each PickupKind whose spawnsFromCrate
     * is set.
     */
    val cases = listOf(
        Case("accelerate"), Case("brake_reverse"), Case("slalom"),
        Case("boost_pad"), Case("log_slow"),
    ) + PickupKind.entries.filter { it.spawnsFromCrate }.map { Case("pickup_${it.name}", it) }

    /**
     * simulate activates a stripped arena globally, so the finally block puts the previous layout
     * back even if the simulation throws.
     */
    fun run(hz: Int, profile: Profile, scenario: Case): Result {
        val previous = ArenaLayout.active
        try { return simulate(hz, profile, scenario) }
        finally { ArenaLayout.activate(previous) }
    }

    private fun simulate(hz: Int, profile: Profile, scenario: Case): Result {
        val source = ArenaDefinition.beaconBay
        // The arena keeps only the plaza and the disabled bridge, with every obstacle list
        // emptied, and adds a boost pad only in the boost_pad scenario.
        ArenaLayout.activate(source.copy(
            plaza = ArenaLayout.Blob(2_880f, 1_920f, 2_880f, 1_920f, 0f),
            pods = emptyList(),
            hazardPits = emptyList(),
            bridge = source.bridge.copy(enabled = false),
            boostPads = if (scenario.name == "boost_pad") listOf(
                BoostPad(1_200f, 1_600f, 180f, 600f, true)) else emptyList(),
            driftLogs = emptyList(),
            ramps = emptyList(),
            whirlpools = emptyList(),
            currents = emptyList(),
            geysers = emptyList(),
            shallows = emptyList(),
            icebergs = emptyList(),
            pickupSpawnPads = emptyList(),
            openingSpawns = emptyList(),
        ))
        val options = MatchConfig(1, 0)
        // The three engines are built identically with the same seed, so the offline,
        // authoritative and predicted worlds start from the same state.
        val offline = createWorld(options, scenario)
        val authority = createWorld(options, scenario)
        val prediction = createWorld(options, scenario)
        // The welcome's serverTick of 200 and snapshotRate of 30 match the worlds' clock tick and
        // the every-second-tick send below.
        val online = RemoteMatch(ServerWelcome(seat = 0, humanCount = 1, botCount = 0,
            matchDurationSec = 180f, scoreToWin = 99, snapshotRate = 30, arenaId = "",
            serverTick = 200L, matchId = "experience-replay", seatNames = listOf(""),
            seed = 42),
            prediction, PresentationConfig())

        // tick follows the authority's tick, lastUpAck is the newest client sequence the server
        // has consumed, nextAction is the client's step sequence, and actionId is the sequence of
        // the latest press.
        var tick = 200L
        var lastUpAck = 0L
        var nextAction = 0L
        var actionId = 0L
        // Holds the last input the server received, which is reused on every tick until a newer
        // packet arrives.
        var startup = PlayerInput()
        val encoder = SnapshotEncoder()
        val decoder = SnapshotDecoder()
        // The first snapshot is applied with no delay, so the client starts in sync.
        online.apply(snapshotPacket(authority, tick, lastUpAck))
        // Each enqueue uses the later of its own arrival and the last queued arrival, so packets
        // are delayed by jitter but never reordered.
        val upstream = ArrayDeque<Delivery<Up>>()
        val downstream = ArrayDeque<Delivery<ByteArray>>()
        val frameClock = PredictionFrameClock()
        val inputLatch = FixedStepInputLatch()

        var nextServer = TICK_SECONDS
        var nextRender = 1.0 / hz
        var lastRender = 0.0
        var offlineBefore = offline.player.position.copy()
        var onlineBefore = offlineBefore.copy()
        var offlineDistance = 0.0
        var onlineDistance = 0.0
        var offlineTop = 0.0
        var onlineTop = 0.0
        var offlineStart = -1.0
        var onlineStart = -1.0
        var pickupReceived = -1.0
        var offlinePickupAt = -1.0
        var triggerAt = -1.0
        var feedbackAt = -1.0
        var actionWasHeld = false
        var flickers = 0
        var wasEquipped = false
        var offlineSlowed = false
        var serverSlowed = false
        val speedErrors = ArrayList<Double>()
        val positionErrors = ArrayList<Double>()
        val trace = StringBuilder().appendLine(
            "time,offline_x,offline_y,online_x,online_y,offline_speed,online_speed," +
                "correction,inventory,authority_inventory,action_receipts")

        // The loop runs until both the next server tick and the next render frame fall after 7.0
        // s.
        while (min(nextRender, nextServer) <= 7.0) {
            // On a tie within 1e-9 the server tick runs before the render frame.
            if (nextServer <= nextRender + 1e-9) {
                // A press edge is collected across every packet drained this tick, so a press is
                // not lost when a later packet in the same tick supersedes it. A change from
                // released to held compared with the previous input also counts as an edge.
                var sawEdge = false
                while (upstream.firstOrNull()?.let { it.at <= nextServer + 1e-9 } == true) {
                    val packet = upstream.removeFirst().value
                    packet.snapshotAck?.let(encoder::acknowledge)
                    sawEdge = sawEdge || packet.input.actionPressed ||
                        (packet.input.action && !startup.action)
                    startup = packet.input
                    lastUpAck = packet.tick
                }
                // The server is slowed oneWay seconds after the offline run is, because it sees
                // the client's timeline that much later.
                if (scenario.name == "log_slow" && !serverSlowed && nextServer >= 2.0 + profile.oneWay) {
                    authority.player.logSlowTimer = 0.65f
                    serverSlowed = true
                }
                // actionPressed is replaced by the collected edge, so a held-over input cannot
                // repeat a press on later ticks.
                authority.stepOnce(mapOf(0 to startup.copy(actionPressed = sawEdge)))
                tick += 1
                // Every second 60 Hz tick sends a snapshot, which gives 30 snapshots per second.
                if (tick % 2L == 0L) {
                    val arrival = deliveryTime(profile, nextServer, upstream = false)
                    downstream.addLast(Delivery(max(arrival, downstream.lastOrNull()?.at ?: 0.0),
                        Codec.encode(encoder.encode(snapshotPacket(authority, tick, lastUpAck)))))
                }
                nextServer += TICK_SECONDS
                continue
            }

            // The first frame's dt is 1/hz, since lastRender starts at zero.
            val at = nextRender
            val dt = (at - lastRender).toFloat()
            val ready = ArrayList<ServerSnapshot>()
            val stamps = ArrayList<Double>()
            // Only packets that have arrived by this frame are drained. stamps keeps the arrival
            // time of each decoded snapshot, in the same order as ready.
            while (downstream.firstOrNull()?.let { it.at <= at + 1e-9 } == true) {
                val delivery = downstream.removeFirst()
                decoder.decode(Codec.decodeServer(delivery.value))?.let {
                    ready += it; stamps += delivery.at
                }
            }
            online.applyAll(ready, stamps)
            online.advanceRenderClock(dt)

            // Throttle stays at zero for the first 0.5 s, and brake_reverse drives in reverse from
            // 2.5 s to 4.0 s.
            val brake = at >= 0.5 && scenario.name == "brake_reverse" && at in 2.5..4.0
            val throttle = when { at < 0.5 -> 0f; brake -> -1f; else -> 1f }
            // From 1.5 s steering flips every 1/1.2 ≈ 0.83 s. For example, at=1.5 gives 1.8 → 1
            // (odd) → -0.6, and at=1.7 gives 2.04 → 2 → 0.6.
            val steer = if (scenario.name == "slalom" && at >= 1.5)
                if ((at * 1.2).toInt() % 2 == 0) 0.6f else -0.6f else 0f

            val pulse: Boolean
            // The fire is triggered on the first frame after the online view first shows the
            // pickup as held. It is held for 0.25 s for DepthCharge and 0.04 s otherwise, and
            // pulse is true only on its first frame.
            if (pickupReceived >= 0.0 && triggerAt < 0.0 && at > pickupReceived)
                triggerAt = at
            val pickupActive = triggerAt >= 0.0 && at < triggerAt +
                if (scenario.kind == PickupKind.DepthCharge) 0.25 else 0.04
            pulse = pickupActive && !actionWasHeld
            actionWasHeld = pickupActive
            val gameplay = PlayerInput(throttle, steer, pickupActive, pulse)
            // The same gameplay input drives the online client, the step latch and the offline
            // engine.
            online.sampleInput(gameplay)
            inputLatch.offer(gameplay)
            frameClock.advance(dt)
            // Skipped steps still use up sequence numbers, so sequences stay aligned with elapsed
            // fixed steps.
            nextAction += frameClock.skippedSteps
            var latestUp: Up? = null
            // Each fixed step takes the latched input, records it under a new sequence and
            // predicts it. Only the last step's Up is sent, with actionPressed ORed across the
            // frame's steps so a press from an earlier step survives.
            repeat(frameClock.steps) {
                val sampled = inputLatch.take(gameplay)
                val sequence = ++nextAction
                if (sampled.actionPressed) actionId = sequence
                val input = sampled.copy(actionId = actionId)
                online.recordInput(sequence, input)
                online.predictStep(input)
                latestUp = Up(sequence, input.copy(
                    actionPressed = input.actionPressed || latestUp?.input?.actionPressed == true),
                    decoder.acknowledgement)
            }
            latestUp?.let {
                val arrival = deliveryTime(profile, at, upstream = true)
                upstream.addLast(Delivery(max(arrival, upstream.lastOrNull()?.at ?: 0.0), it))
            }

            // The offline engine is slowed at exactly 2.0 s.
            if (scenario.name == "log_slow" && !offlineSlowed && at >= 2.0) {
                offline.player.logSlowTimer = 0.65f
                offlineSlowed = true
            }
            offline.update(dt, gameplay)
            val shown = online.render(frameClock.alpha)
            val shownPlayer = shown.karts.first { it.isPlayer }
            // The offline position is interpolated like the online render, so both sides are
            // measured as displayed.
            val offlineFrame = offline.snapshot()
            val after = offline.player.previousPosition.lerp(offline.player.position,
                offlineFrame.interpolationAlpha)
            val offlineStep = after.distanceTo(offlineBefore).toDouble()
            val onlineStep = shownPlayer.position.distanceTo(onlineBefore).toDouble()
            // Speeds come from displayed movement per frame, while the top speeds use the velocity
            // of the offline and predicted players.
            val offlineSpeed = offlineStep / dt
            val onlineSpeed = onlineStep / dt
            offlineDistance += offlineStep
            onlineDistance += onlineStep
            offlineTop = max(offlineTop, offline.player.velocity.length().toDouble())
            onlineTop = max(onlineTop, prediction.player.velocity.length().toDouble())
            // Start is the first frame whose displayed movement exceeds 0.001 units.
            if (offlineStart < 0 && offlineStep > 0.001) offlineStart = at
            if (onlineStart < 0 && onlineStep > 0.001) onlineStart = at
            if (offlinePickupAt < 0 && offline.player.heldPickup == scenario.kind &&
                scenario.kind != null) offlinePickupAt = at
            val equipped = shownPlayer.heldPickup == scenario.kind && scenario.kind != null
            if (pickupReceived < 0.0 && equipped) pickupReceived = at
            // A flicker is the displayed pickup vanishing before the trigger has fired.
            if (wasEquipped && !equipped && triggerAt < 0.0) flickers++
            wasEquipped = equipped
            // Feedback is the first frame after the trigger that shows an event with a negative id
            // and one of the four firing kinds.
            if (feedbackAt < 0.0 && triggerAt >= 0.0 && shown.events.any {
                    it.id < 0 && it.kind in setOf(FeedbackEventKind.MuzzleFlash,
                        FeedbackEventKind.MineDropped, FeedbackEventKind.ShieldUp,
                        FeedbackEventKind.Bash)
                }) feedbackAt = at
            // Errors are sampled only from 0.5 s, once throttle begins.
            if (at >= 0.5) {
                speedErrors += abs(onlineSpeed - offlineSpeed)
                positionErrors += after.distanceTo(shownPlayer.position).toDouble()
            }
            // The columns follow the trace header written above.
            trace.appendLine(listOf(at, after.x, after.y, shownPlayer.position.x, shownPlayer.position.y,
                offlineSpeed, onlineSpeed, online.correctionDistance, shownPlayer.heldPickup,
                authority.player.heldPickup, authority.actionConfirmations.size).joinToString(","))
            offlineBefore = after; onlineBefore = shownPlayer.position.copy()
            lastRender = at; nextRender += 1.0 / hz
        }

        // Takes the element at floor(size × 0.95) of the sorted list, e.g. index 380 of 400, so it
        // needs at least one value.
        fun p95(values: List<Double>) = values.sorted()[(values.size * 0.95).toInt()]
        // For DepthCharge, fire feedback is measured from the end of the 0.25 s hold. For example,
        // a trigger at 3.000 s and feedback at 3.250 s gives 0 ms.
        return Result(hz, profile.name, scenario.name, onlineDistance / offlineDistance,
            p95(speedErrors), p95(positionErrors), offlineTop, onlineTop,
            (onlineStart - offlineStart) * 1_000.0,
            if (pickupReceived >= 0 && offlinePickupAt >= 0) (pickupReceived - offlinePickupAt) * 1_000 else -1.0,
            if (feedbackAt >= 0) (feedbackAt - triggerAt -
                if (scenario.kind == PickupKind.DepthCharge) 0.25 else 0.0) * 1_000 else -1.0,
            authority.actionConfirmations.size, online.combatTiming.rejected, flickers,
            trace.toString())
    }

    /**
     * Each world is seeded with 42, set live at tick 200, and has its pickups cleared. The player
     * is placed at (400, 1920) with previousPosition reset so interpolation does not blend from
     * the spawn point. A scenario pickup with id 991 sits 800 units further along x.
     */
    private fun createWorld(options: MatchConfig, scenario: Case): GameEngine {
        val world = GameEngine(Random(42))
        world.resetMatch(options)
        world.applyAuthoritativeClock(MatchPhase.Live, 10f, 0f, 0f, false, null, 200L)
        world.pickups.clear()
        world.player.apply {
            position = Vector2(400f, 1_920f); previousPosition = position.copy()
            angle = 0f; previousAngle = 0f; velocity = Vector2()
        }
        scenario.kind?.let { world.pickups += Pickup(991, it, Vector2(1_200f, 1_920f)) }
        return world
    }

    /**
     * Converts the engine view to a network snapshot carrying the upstream ack and list copies of
     * the action and pickup confirmations.
     */
    private fun snapshotPacket(world: GameEngine, tick: Long, upAck: Long): ServerSnapshot {
        val view = world.snapshot()
        return ServerSnapshot(tick, upAck, view.phase, view.matchTimeSec, view.matchTimeRemainingSec,
            view.overtimeRemainingSec, view.openingCountdownSec, view.matchOver, view.winnerId,
            view.karts.map { it.toNet() }, view.projectiles.map { it.toNet() },
            view.pickups.map { it.toNet() }, view.mines.map { it.toNet() },
            view.events.map { it.toNet() }, combatReceipts = true,
            actions = world.actionConfirmations.toList(),
            collections = world.pickupConfirmations.toList())
    }

    // Arrivals that fall inside the stall window are held until it ends.
    private fun deliveryTime(profile: Profile, sendTime: Double, upstream: Boolean): Double {
        // The seed is the send time in microseconds plus a per-direction offset, so each send time
        // and direction always gets the same delay. For example, jitter300 upstream at 1.0 s gives
        // 1.15 ± 0.04 s, and stall175 moves an arrival at 2.05 s to 2.175 s.
        val seed = ((sendTime * 1_000_000.0).toInt() + if (upstream) 71 else 29)
        val random = Random(seed)
        val delivered = sendTime + profile.oneWay +
            (random.nextDouble() * 2.0 - 1.0) * profile.jitter
        return if (profile.stall > 0.0 && delivered in 2.0..(2.0 + profile.stall))
            2.0 + profile.stall else delivered
    }

    /**
     * tick carries the client step sequence, which the server stores as lastUpAck.
     */
    private data class Up(val tick: Long, val input: PlayerInput, val snapshotAck: SnapshotAck?)
    private data class Delivery<T>(val at: Double, val value: T)

    /**
     * Column order matches Result.csv().
     */
    const val HEADER = "hz,profile,scenario,distance_ratio,speed_error_p95," +
        "position_error_p95,offline_top_speed,online_top_speed,start_lag_ms," +
        "pickup_lag_ms,fire_feedback_ms,confirmed_actions,rejected,inventory_flickers"
}
