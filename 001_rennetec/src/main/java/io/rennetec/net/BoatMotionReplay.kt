/*
 * Replays a straight-line boat run through a server engine ticking at 60 Hz and a predicting
 * client rendering at a chosen refresh rate, with simulated network and frame delays, to measure
 * how smoothly the displayed position advances. run swaps the global ArenaLayout to a stripped
 * arena while simulate runs and restores it afterwards. simulate is a discrete-event loop over six
 * simulated seconds: server ticks drain queued inputs, step the authority and queue a snapshot
 * every second tick, while client frames drain arrived snapshots, predict steps and queue the
 * newest input. Each Result carries the measured speeds, backward travel, largest correction and a
 * per-frame CSV trace.
 */
package io.rennetec.net

import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout
import io.rennetec.game.GameEngine
import io.rennetec.game.MatchPhase
import io.rennetec.game.PlayerInput
import io.rennetec.game.Vector2
import io.rennetec.settings.MatchConfig
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

object BoatMotionReplay {
    /**
     * Column order matches Result.csv, which leaves out the trace.
     */
    const val SUMMARY_HEADER = "hz,profile,min_speed,max_speed,backwards_units,max_correction_units,speed_error_p95"
    val refreshRates = listOf(30, 60, 90, 120, 144)
    val profiles = listOf(
        Profile("clean"),
        Profile("upload175", upstreamStall = 0.175),
        Profile("download175", downstreamStall = 0.175),
        Profile("both385", upstreamStall = 0.385, downstreamStall = 0.385),
        Profile("frame175", frameStall = 0.175),
        Profile("uneven_frames", frameJitter = true),
        Profile("latency200", oneWay = 0.100),
        Profile("upload2500", upstreamStall = 2.5)
    )

    /**
     * All durations are in seconds. The stall fields lengthen the window that opens at t=2s (see
     * stalledArrival), and oneWay is the delay added to every input and snapshot in each
     * direction.
     */
    data class Profile(
        val name: String,
        val upstreamStall: Double = 0.0,
        val downstreamStall: Double = 0.0,
        val frameStall: Double = 0.0,
        val frameJitter: Boolean = false,
        val oneWay: Double = 0.020
    )

    data class Result(
        val hz: Int,
        val profile: String,
        val minSpeed: Double,
        val maxSpeed: Double,
        val backwards: Double,
        val correction: Double,
        val speedErrorP95: Double,
        val trace: String
    ) {
        // Backward travel must stay essentially zero. Only names starting with "frame" get the
        // loose speed band, so "uneven_frames" must still hold the display within 1 unit/s of 530
        // at every measured frame.
        val passed: Boolean get() = backwards < 0.01 && when {
            profile.startsWith("frame") -> minSpeed > 390.0 && maxSpeed < 690.0 && speedErrorP95 < 10.0
            else -> abs(minSpeed - 530.0) < 1.0 && abs(maxSpeed - 530.0) < 1.0
        }
        fun csv(): String = listOf(hz, profile, minSpeed, maxSpeed, backwards, correction, speedErrorP95).joinToString(",")
    }

    fun run(hz: Int, profile: Profile): Result {
        val original = ArenaLayout.active
        // simulate activates its own layout, so the finally block puts the caller's layout back
        // even when the fixture check throws.
        try { return simulate(hz, profile) } finally { ArenaLayout.activate(original) }
    }

    private fun simulate(hz: Int, profile: Profile): Result {
        val base = ArenaDefinition.beaconBay
        // Beacon Bay reduced to one open blob with all of its lists emptied, so the kart can drive straight.
        val generated = base.copy(
            plaza = ArenaLayout.Blob(2880f, 1920f, 2880f, 1920f, 0f),
            pods = emptyList(),
            hazardPits = emptyList(),
            bridge = base.bridge.copy(enabled = false),
            boostPads = emptyList(),
            ramps = emptyList(),
            whirlpools = emptyList(),
            currents = emptyList(),
            geysers = emptyList(),
            shallows = emptyList(),
            icebergs = emptyList(),
            id = "motion-replay",
            driftLogs = emptyList(),
        )
        ArenaLayout.activate(generated)
        val config = MatchConfig(1, botCount = 0)
        // Both engines share seed 42 so client prediction and the authority start from identical
        // random state.
        val authority = GameEngine(Random(42)).also { it.resetMatch(config) }
        val prediction = GameEngine(Random(42))
        // The tick 200 passed here matches serverTick and the authority clock below, so the first
        // snapshot continues the client's expected tick sequence.
        val client = RemoteMatch(
            ServerWelcome(0, 0, 1, 0, 180f, 99, 0, 30, "", 200L,
                matchId = "motion-replay",
                seatNames = listOf(""),
                seed = 42),
            prediction,
            PresentationConfig(1.0, 0.0, true)
        )
        authority.applyAuthoritativeClock(MatchPhase.Live, 10f, 0f, 0f, false, null, 200)
        authority.player.position = Vector2(400f, 1920f)
        // Previous position and angle are set equal to the current ones so the first interpolated
        // frame does not blend from the spawn pose.
        authority.player.previousPosition = authority.player.position.copy()
        authority.player.angle = 0f
        authority.player.previousAngle = 0f
        authority.player.velocity = Vector2(530f, 0f)
        var serverTick = 200L
        var ack = 0L
        var inputSequence = 0L
        var latestInput = PlayerInput(1f)
        // The client receives one snapshot before the loop so it has authoritative state before
        // the first frame renders.
        client.apply(packet(authority, serverTick, ack))
        val inputQueue = ArrayDeque<Delivery<Pair<Long, PlayerInput>>>()
        val snapshotQueue = ArrayDeque<Delivery<ServerSnapshot>>()
        val frameClock = PredictionFrameClock()
        val trace = StringBuilder().appendLine("time,server_tick,ack,input_seq,received,display_x,predicted_x,authority_x,speed,correction_units,physics_alpha")
        var nextServer = 1.0 / 60
        var nextFrame = 1.0 / hz
        var lastFrame = 0.0
        var frameIndex = 0
        var stalled = false
        var before = client.render(0f).karts.first().position.x.toDouble()
        var minSpeed = Double.POSITIVE_INFINITY
        var maxSpeed = Double.NEGATIVE_INFINITY
        var backwards = 0.0
        var maxCorrection = 0.0
        val speedErrors = mutableListOf<Double>()
        // Events run in time order until both the next server tick and the next frame lie past 6s.
        while (min(nextFrame, nextServer) <= 6.0) {
            // On a tie the server tick runs first, so a frame at the same instant already sees
            // that tick's results.
            if (nextServer <= nextFrame + 1e-9) {
                val dueTick = nextServer
                while (inputQueue.firstOrNull()?.at?.let { it <= dueTick + 1e-9 } == true) {
                    inputQueue.removeFirst().value.let { (sequence, input) ->
                        ack = sequence
                        latestInput = input
                    }
                }
                authority.stepOnce(mapOf(0 to latestInput))
                // The fixture relies on the boat never slowing or dying, which makes 530 units/s
                // the true speed for every measurement.
                check(authority.player.alive && authority.player.velocity.x > 529f) {
                    "fixture unexpectedly hit terrain at $dueTick: ${authority.player.position}"
                }
                serverTick++
                if (serverTick % 2L == 0L) {
                    // Only even ticks send a snapshot, giving 30 Hz. Taking the max with the
                    // queue's last arrival keeps delivery in send order.
                    val stalledArrival = stalledArrival(dueTick + profile.oneWay, profile.downstreamStall)
                    val arrivalAt = max(stalledArrival, snapshotQueue.lastOrNull()?.at ?: 0.0)
                    snapshotQueue.addLast(Delivery(arrivalAt, packet(authority, serverTick, ack)))
                }
                nextServer += 1.0 / 60
                continue
            }
            val now = nextFrame
            val dt = (now - lastFrame).toFloat()
            val arrivals = mutableListOf<ServerSnapshot>()
            val arrivalTimes = mutableListOf<Double>()
            while (snapshotQueue.firstOrNull()?.at?.let { it <= now + 1e-9 } == true) {
                snapshotQueue.removeFirst().also { (at, packet) ->
                    arrivals += packet
                    arrivalTimes += at
                }
            }
            client.applyAll(arrivals, arrivalTimes)
            client.advanceRenderClock(dt)
            frameClock.advance(dt)
            // Sequence numbers for skipped steps are consumed without recording any input, so the
            // sent sequences jump by that amount.
            inputSequence += frameClock.skippedSteps
            var newestInput: Pair<Long, PlayerInput>? = null
            // Each fixed step is recorded and predicted, but only the newest input is sent, once
            // per frame.
            repeat(frameClock.steps) {
                val sequence = ++inputSequence
                client.recordInput(sequence, latestInput)
                client.predictStep(latestInput)
                newestInput = sequence to latestInput
            }
            newestInput?.let {
                val stalledArrival = stalledArrival(now + profile.oneWay, profile.upstreamStall)
                val arrivalAt = max(stalledArrival, inputQueue.lastOrNull()?.at ?: 0.0)
                inputQueue.addLast(Delivery(arrivalAt, it))
            }
            val alpha = frameClock.alpha
            val display = client.render(alpha).karts.first().position.x.toDouble()
            // Speed is displayed displacement over real frame time: at 60 Hz a correct frame moves
            // about 530/60 ≈ 8.83 units in 1/60 s.
            val speed = (display - before) / (now - lastFrame)
            // Frames before t=1s are excluded so start-up settling does not count toward the
            // metrics.
            if (now >= 1.0) {
                minSpeed = min(minSpeed, speed)
                maxSpeed = max(maxSpeed, speed)
                backwards += max(0.0, before - display)
                maxCorrection = max(maxCorrection, client.correctionDistance.toDouble())
                speedErrors += abs(speed - 530.0)
            }
           trace.appendLine(listOf(
               formatDouble(now), serverTick, ack, inputSequence, arrivals.size,
               formatDouble(display), formatDouble(prediction.player.position.x.toDouble()),
               formatDouble(authority.player.position.x.toDouble()), formatDouble(speed),
               formatDouble(client.correctionDistance.toDouble()), formatDouble(alpha.toDouble())
           ).joinToString(","))
            before = display
            lastFrame = now
            frameIndex++
            val frameMultiplier = if (profile.frameJitter) {
                // The multipliers average 1.0, keeping the mean rate at hz. At 60 Hz they give
                // gaps of about 9.2, 24.2, 14.2 and 19.2 ms.
                listOf(0.55, 1.45, 0.85, 1.15)[frameIndex % 4]
            } else 1.0
            nextFrame += frameMultiplier / hz
            // The frame stall fires once, on the first frame scheduled at or after t=2s.
            if (!stalled && nextFrame >= 2.0 && profile.frameStall > 0.0) {
                nextFrame += profile.frameStall
                stalled = true
            }
        }
        return Result(
            hz = hz, profile = profile.name, minSpeed = minSpeed, maxSpeed = maxSpeed,
            backwards = backwards, correction = maxCorrection,
            speedErrorP95 = speedErrors.sorted()[(speedErrors.size * 0.95).toInt()],
            trace = trace.toString()
        )
    }

    // Anything due inside the stall window starting at t=2s is held until the stall ends.
    private fun stalledArrival(time: Double, stall: Double): Double =
        if (time >= 2.0 && time < 2.0 + stall) 2.0 + stall else time

    /**
     * Wraps the authority snapshot with the given tick and input ack and converts each kart with
     * toNet.
     */
    private fun packet(authority: GameEngine, serverTick: Long, ack: Long): ServerSnapshot {
        val snapshot = authority.snapshot()
        return ServerSnapshot(serverTick, ack, snapshot.phase, snapshot.matchTimeSec,
            snapshot.matchTimeRemainingSec, snapshot.overtimeRemainingSec, snapshot.openingCountdownSec,
            snapshot.matchOver, snapshot.winnerId,
            snapshot.karts.map { it.toNet() })
    }

    private fun formatDouble(value: Double): String = value.toString()

    /**
     * Payload tagged with its simulated arrival time. The queues are kept ordered by at, so the
     * front item is always the next one due.
     */
    private data class Delivery<T>(val at: Double, val value: T)
}
