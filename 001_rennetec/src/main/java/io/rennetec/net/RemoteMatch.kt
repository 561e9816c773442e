/*
 * Runs the client side of a networked match: server snapshots come in through apply or applyAll,
 * local inputs go through recordInput and predictStep, and render builds each displayed frame. The
 * local kart is predicted in a local GameEngine. Each reconciling snapshot resets it to the
 * authoritative state, and it is then moved forward by replaying as many unacknowledged inputs as
 * PredictionReplayClock allows. The jump between the old shown pose and the new one goes into
 * damped correction offsets. Remote karts and projectiles are either interpolated between buffered
 * snapshots on a render clock that trails the newest tick, or posed ahead of the newest snapshot
 * by LiveRemotePresentation. advanceRenderClock must run every frame, because it ages events,
 * moves the render clock and advances the corrections.
 */
package io.rennetec.net

import io.rennetec.game.GameEngine
import io.rennetec.game.Kart
import io.rennetec.game.Vector2
import kotlin.ranges.coerceAtLeast
import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoatHull
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.MatchPhase
import io.rennetec.game.PlayerInput
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/** Linear state blend. */
internal fun lerp(from: Float, to: Float, alpha: Float): Float = from + (to - from) * alpha

/**
 * Summed absolute x and y difference above which two samples count as a jump; the same 600 appears
 * as a literal in apply and render.
 */
private const val TELEPORT_THRESHOLD = 600f // world units; a respawn, not ordinary motion

/**
 * Blends headings the shorter way round. Kotlin's % keeps the dividend's sign, so delta starts
 * inside (-2π, 2π) and the two checks fold it into [-π, π]. From 0.1 to 6.2 the difference is 6.1,
 * which folds to about -0.18, so the blend turns backward across zero instead of almost a full
 * turn.
 */
internal fun lerpAngle(from: Float, to: Float, alpha: Float): Float {
    val tau = Math.PI.toFloat() * 2f
    var delta = (to - from) % tau
    if (delta > tau / 2f) delta -= tau
    if (delta < -tau / 2f) delta += tau
    return from + delta * alpha
}

/**
 * Renders [this] (the newer snapshot) blended from [before] by [alpha] ∈ [0, 1]
 * (0 = all `before`, 1 = all this). Continuous state is blended so remote karts
 * move on the render clock instead of teleporting every snapshot; discrete state
 * snaps from this snapshot. A large positional delta (a respawn) or an alive
 * flip snaps instead of gliding across the map.
 */
internal fun NetKart.interpolatedFrom(before: NetKart?, alpha: Float, seconds: Float): NetKart {
    // With no earlier sample for this kart, the newer one is shown unblended.
    if (before == null) return this
    // Manhattan distance: moving 400 on x and 300 on y sums to 700, which is above the threshold,
    // so the kart snaps.
    val jumped = kotlin.math.abs(x - before.x) + kotlin.math.abs(y - before.y) > TELEPORT_THRESHOLD
    if (jumped || before.alive != alive) return this // teleport / respawn overrides the lerp
    // Position follows the velocity-aware Hermite curve over the sample gap in seconds. Velocity,
    // altitude and heading blend linearly, and every other field keeps this snapshot's value.
    return copy(
        x = interpolateRemotePosition(before.x, x, before.vx, vx, seconds, alpha),
        y = interpolateRemotePosition(before.y, y, before.vy, vy, seconds, alpha),
        vx = lerp(before.vx, vx, alpha),
        vy = lerp(before.vy, vy, alpha),
        angle = lerpAngle(before.angle, angle, alpha),
        altitude = lerp(before.altitude, altitude, alpha),
    )
}

/**
 * Advances a replicated projectile along its velocity (and ballistic arc) by
 * [seconds], unless the engine reports the path blocked, in which case it stays put.
 */
internal fun NetProjectile.extrapolated(seconds: Float, engine: GameEngine): NetProjectile {
    // A zero or negative time leaves the projectile untouched.
    if (seconds <= 0f) return this
    val projected = Vector2(x + vx * seconds, y + vy * seconds)
    // Ballistic rise and fall: with verticalVelocity 5, gravity 10 and 0.1 s, altitude changes by
    // 0.5 - 0.05 = 0.45.
    val verticalDelta = if (gravity != 0f) {
        verticalVelocity * seconds - 0.5f * gravity * seconds * seconds
    } else {
        0f
    }
    val projectedAltitude = (altitude + verticalDelta).coerceAtLeast(0f)
    // Altitude is floored at the ground, and the engine's path check is given the lower of the
    // start and projected altitudes.
    if (!engine.projectilePathClear(Vector2(x, y), projected, minOf(altitude, projectedAltitude))) {
        return this
    }
    return copy(
        x = projected.x,
        y = projected.y,
        altitude = projectedAltitude,
    )
}

/** Linear blend of position and altitude from [before]. */
internal fun NetProjectile.interpolatedFrom(before: NetProjectile?, alpha: Float): NetProjectile {
    if (before == null) return this
    return copy(
        x = lerp(before.x, x, alpha),
        y = lerp(before.y, y, alpha),
        altitude = lerp(before.altitude, altitude, alpha),
    )
}

/** Writes the whole host-authoritative kart state into [kart]. */
internal fun NetKart.writeInto(kart: Kart) {
    // Setting each previous field equal to its current value leaves nothing to blend within a
    // physics step. apply restores the step motion when it replays no inputs.
    kart.position.x = x
    kart.position.y = y
    kart.previousPosition = Vector2(x, y)
    kart.velocity.x = vx
    kart.velocity.y = vy
    kart.angle = angle
    kart.previousAngle = angle
    kart.health = health
    kart.score = score
    kart.alive = alive
    kart.altitude = altitude
    kart.previousAltitude = altitude
    kart.verticalVelocity = verticalVelocity
    kart.airborne = airborne
    kart.isDrifting = isDrifting
    kart.driftCharge = driftCharge
    kart.driftDirection = driftDirection
    kart.steerInput = steerInput
    kart.heldPickup = heldPickup
    kart.heldAmmo = heldAmmo
    kart.fireCooldown = fireCooldown
    kart.shieldTimer = shieldTimer
    kart.spikyTimer = spikyTimer
    kart.foulTimer = foulTimer
    kart.logSlowTimer = logSlowTimer
    kart.boostAmount = boostAmount
    kart.lobChargeSec = lobChargeSec
    kart.machineGunTimer = machineGunTimer
    kart.driftBoostTimer = driftBoostTimer
    kart.invulnerabilityTimer = invulnerabilityTimer
    kart.respawnTimer = respawnTimer
    kart.lastAttackerId = lastAttackerId
}


/**
 * The engine is seeded from the welcome's seed by default. The welcome itself can later be
 * replaced through updateWelcome.
 */
class RemoteMatch(
    private var welcome: ServerWelcome,
    private val engine: GameEngine = GameEngine(Random(welcome.seed)),
    presentation: PresentationConfig = PresentationConfig()
) {
    /**
     * Inputs not yet acknowledged, paired with their input tick, oldest first.
     */
    private val pendingInputs = ArrayDeque<Pair<Long, PlayerInput>>()
    private val replayClock = PredictionReplayClock()
    /**
     * Prediction steps run since the last reconciling snapshot, capped at 64. It sets the contact
     * horizon and the live lead.
     */
    private var predictedSteps = 0
    /**
     * Newest accepted snapshot of the current round; incoming ticks at or below it are rejected.
     */
    private var latest: ServerSnapshot? = null
    /**
     * Up to 32 recent snapshots, oldest first, from which render picks the pair around renderTick.
     */
    private val snapshots = ArrayDeque<ServerSnapshot>()
    /**
     * Fractional server tick presented for remote entities; it stays NaN until the first snapshot
     * starts it.
     */
    private var renderTick = Double.NaN
    /**
     * Offsets added to the rendered local pose so that a reconciliation does not jump on screen.
     * They are retargeted in apply and advanced each frame.
     */
    private val correctionX = DampedCorrection()
    private val correctionY = DampedCorrection()
    private val correctionAngle = DampedCorrection()
    private val correctionAltitude = DampedCorrection()
    /**
     * False until the first reconciliation, so the first authoritative pose is taken without
     * smoothing.
     */
    private var hasReconciled = false
    /**
     * Physics blend factor of the last render. apply reuses it to rebuild the pose that was last
     * shown.
     */
    private var lastPhysicsAlpha = 1f
    /**
     * Sum of clamped frame times; it serves as arrival time when a snapshot comes without one.
     */
    private var presentationTime = 0f
    private val buffer = SnapshotBuffer(welcome.snapshotRate, presentation)
    /**
     * Created only when the config asks for live presentation. When present, remote karts and
     * projectiles are posed ahead of the newest snapshot instead of interpolated.
     */
    private val live = if (presentation.live) LiveRemotePresentation(engine) else null
    /**
     * Ticks by which local prediction leads the newest snapshot, as set in render.
     */
    private var liveLeadTicks = 0.0
    private var sinceLatest = 0f
    /**
     * Highest server event id handled so far; events at or below it are skipped.
     */
    private var lastEventId = 0
    /**
     * Server events waiting to be shown, each carrying its age in seconds.
     */
    private val freshEvents = mutableListOf<GameFeedbackEvent>()
    private val combat = LocalCombatFeedback(engine, welcome.seat)

    init {
        // Resets the engine for the welcome's match and marks the local kart, then sets seat
        // control for every seat.
        engine.resetMatch(welcome.toMatchConfig())
        engine.assignLocalKart(welcome.seat)
        updateWelcome(welcome)
    }

    val seat: Int get() = welcome.seat
    /**
     * Length of the x and y correction, which is how far the shown local kart sits from its
     * predicted pose.
     */
    val correctionDistance: Float
        get() = sqrt(correctionX.offset * correctionX.offset + correctionY.offset * correctionY.offset)
    val bufferDelayMs: Int get() = if (live != null) 0 else (buffer.seconds * 1000).toInt()
    val remoteLeadMs: Int get() = if (live == null) 0 else (LiveRemotePresentation.leadSeconds(liveLeadTicks, welcome.tickRate) * 1000).toInt()
    val jitterMs: Int get() = buffer.jitterMs
    val combatTiming: CombatTimingStats get() = combat.timing.stats()
    internal val presentationTick: Double get() = renderTick
    /**
     * True once the render clock has passed the newest snapshot's tick. It is false while
     * renderTick is NaN, since any comparison with NaN is false.
     */
    internal val isPresentationUnderrun: Boolean get() = renderTick > (latest?.tick ?: 0L)
    val viewedServerTick: Long
        get() = when {
            // In live mode this is the newest tick plus the lead converted back to ticks;
            // otherwise it is the whole part of the render clock. Both give -1 before anything
            // usable exists.
            live != null -> latest?.let { it.tick + (LiveRemotePresentation.leadSeconds(liveLeadTicks, welcome.tickRate) * welcome.tickRate).toLong() } ?: -1L
            renderTick.isFinite() && renderTick >= 0.0 -> renderTick.toLong()
            else -> -1L
        }

    fun sampleInput(input: PlayerInput) {
        combat.timing.input(input.action, input.actionPressed)
    }

    fun updateWelcome(updated: ServerWelcome) {
        welcome = updated
        updated.seatBoats.forEachIndexed { id, boat ->
            val current = engine.karts.firstOrNull { it.id == id }
            // Seat control is set only where a kart is missing or its player flag disagrees with
            // the local seat, so an unchanged welcome changes nothing.
            if (current == null || current.isPlayer != (id == updated.seat)) {
                engine.setSeatControl(id, id == updated.seat, boat)
            }
        }
    }

    fun authoritativeSelf(): Pair<Float, Float>? {
        val kart = latest?.karts?.firstOrNull { it.id == welcome.seat } ?: return null
        return kart.x to kart.y
    }

    fun recordInput(tick: Long, input: PlayerInput) {
        pendingInputs.addLast(tick to input)
        // When a 65th input arrives, the oldest is dropped.
        while (pendingInputs.size > MAX_PENDING_INPUTS) pendingInputs.removeFirst()
    }

    fun advanceRenderClock(deltaSec: Float) {
        // Frame time is clamped to 0–0.25 s so that a stall does not leap every clock at once.
        val delta = deltaSec.coerceIn(0f, 0.25f)
        presentationTime += delta
        combat.advance(delta)
        for (i in freshEvents.indices) {
            freshEvents[i] = freshEvents[i].copy(ageSec = freshEvents[i].ageSec + delta)
        }
        // Events stay visible for up to 0.58 s of render time.
        freshEvents.removeAll { it.ageSec > 0.58f }
        sinceLatest += delta
        if (!renderTick.isNaN()) {
            // Target is the newest tick, extrapolated by the time elapsed since it arrived, minus
            // the buffer delay in ticks.
            val targetTick = (latest?.tick ?: 0L).toDouble() + sinceLatest * welcome.tickRate - buffer.seconds * welcome.tickRate
            // Speed changes by 1% per tick of error and stays within ±5%. At 60 Hz, being 2 ticks
            // behind gives 1.02, so a 1/60 s frame advances 1.02 ticks; being 10 behind is capped
            // at 1.05.
            val speed = (1.0 + (targetTick - renderTick) * 0.01).coerceIn(0.95, 1.05)
            renderTick += delta * welcome.tickRate * speed
        }
        correctionX.advance(delta)
        correctionY.advance(delta)
        correctionAngle.advance(delta)
        correctionAltitude.advance(delta)
        live?.advance(delta)
    }

    fun predictStep(input: PlayerInput) {
        engine.predictMovement(welcome.seat, input)
        val collision = predictContacts()
        // Combat is tagged with the newest recorded input's tick, so the input should be recorded
        // before this step; with no inputs the tag is 0.
        val tick = pendingInputs.lastOrNull()?.first ?: 0L
        // Combat is ready only once a snapshot exists, the match is not over and the phase is not
        // the countdown.
        val ready = latest?.let { !it.matchOver && it.phase != MatchPhase.Countdown } == true
        combat.step(tick, input, ready, collision)
    }

    private fun predictContacts(): Boolean {
        // Each step adds one tick to the contact horizon, up to 64; three steps at 60 Hz ask about
        // 0.05 s.
        predictedSteps = (predictedSteps + 1).coerceAtMost(64)
        return engine.predictContacts(welcome.seat, predictedSteps.toFloat() / welcome.tickRate)
    }

    fun apply(snapshot: ServerSnapshot) = apply(snapshot, reconcilePrediction = true)

    fun applyAll(frames: List<ServerSnapshot>, arrivalSeconds: List<Double> = emptyList()) {
        // Arrival times, when given, must pair one to one with the frames.
        require(arrivalSeconds.isEmpty() || arrivalSeconds.size == frames.size)
        // Only the newest tick of the current round reconciles prediction. If no frame belongs to
        // the round, nothing is applied.
        val newest = frames.filter { it.roundId == welcome.roundId }.maxOfOrNull { it.tick } ?: return
        frames.forEachIndexed { index, snapshot ->
            // Prediction has already applied the newest local input; older frames
            // contribute their event stream without replacing that input edge.
            apply(snapshot, reconcilePrediction = snapshot.tick == newest, arrivalSeconds.getOrNull(index))
        }
    }

    private fun apply(snapshot: ServerSnapshot, reconcilePrediction: Boolean, arrivalSeconds: Double? = null) {
        if (snapshot.roundId != welcome.roundId) return      // a late frame from the previous round
        val current = latest
        // Duplicate and out-of-order ticks are dropped, so accepted ticks only move forward.
        if (current != null && snapshot.tick <= current.tick) return
        val previousLocal = engine.karts.firstOrNull { it.id == welcome.seat }
        // Captures the local pose as last displayed: the physics blend at the last render's alpha
        // plus the current correction offsets.
        val previousLocalX = (previousLocal
            ?.let { it.previousPosition.lerp(it.position, lastPhysicsAlpha).x }
            ?: 0f) + correctionX.offset
        val previousLocalY = (previousLocal
            ?.let { it.previousPosition.lerp(it.position, lastPhysicsAlpha).y }
            ?: 0f) + correctionY.offset
        val previousLocalAngle = (previousLocal?.let { lerpAngle(it.previousAngle, it.angle, lastPhysicsAlpha) } ?: 0f) +
            correctionAngle.offset
        val previousLocalAltitude = ((previousLocal
            ?.let { lerp(it.previousAltitude, it.altitude, lastPhysicsAlpha) } ?: 0f) + correctionAltitude.offset)
            .coerceAtLeast(0f)
        // One physics step of motion before the snapshot, kept to rebuild the blend base if
        // nothing is replayed.
        val previousLocalStepX = previousLocal?.let { it.position.x - it.previousPosition.x } ?: 0f
        val previousLocalStepY = previousLocal?.let { it.position.y - it.previousPosition.y } ?: 0f
        val previousLocalStepAngle = previousLocal?.let {
            lerpAngle(it.previousAngle, it.angle, 1f) - it.previousAngle
        } ?: 0f
        val previousLocalStepAltitude = previousLocal?.let { it.altitude - it.previousAltitude } ?: 0f
        // Alive state before the snapshot. It is null when there is no local kart, which rules out
        // smoothing.
        val previousLocalAlive = previousLocal?.alive
        snapshots.addLast(snapshot)
        while (snapshots.size > 32) snapshots.removeFirst()
        // The buffer records each arrival time and tick and supplies the delay in seconds.
        buffer.observe(arrivalSeconds ?: presentationTime.toDouble(), snapshot.tick, welcome.tickRate)
        // The render clock starts on the first snapshot and restarts whenever a snapshot is more
        // than one second of ticks ahead. At 60 Hz with renderTick 100, tick 170 is 70 ahead, so
        // the clock jumps to 170 minus the buffer delay.
        if (renderTick.isNaN() || snapshot.tick - renderTick > welcome.tickRate) {
            renderTick = snapshot.tick - buffer.seconds * welcome.tickRate
        }
        latest = snapshot
        sinceLatest = 0f
        // Events and combat receipts are taken from every accepted frame; the steps below run only
        // for the reconciling one.
        collectEvents(snapshot)
        combat.reconcile(snapshot)
        if (!reconcilePrediction) return
        applyEntities(snapshot)
        predictedSteps = 0
        engine.applyAuthoritativeClock(
            snapshot.phase,
            snapshot.matchTimeSec,
            snapshot.overtimeRemainingSec,
            snapshot.openingCountdownSec,
            snapshot.matchOver,
            snapshot.winnerId,
            snapshot.tick
        )
        // Acknowledged inputs are discarded; the ones left come after the acknowledged tick.
        while (pendingInputs.isNotEmpty() && pendingInputs.first().first <= snapshot.ackedInputTick) {
            pendingInputs.removeFirst()
        }
        // Number of remaining inputs to replay on top of the authoritative state, at most the
        // number pending.
        val keepReplay = replayClock.stepsAfter(
            serverTick = snapshot.tick,
            ack = snapshot.ackedInputTick,
            newestInput = pendingInputs.lastOrNull()?.first ?: snapshot.ackedInputTick,
            pendingCount = pendingInputs.size
        )
        // Only the newest keepReplay inputs run: with 5 pending and keepReplay 2, indices 3 and 4
        // are replayed.
        pendingInputs.forEachIndexed { index, (_, input) ->
            if (index >= pendingInputs.size - keepReplay) {
                engine.predictMovement(welcome.seat, input)
                predictContacts()
            }
        }

        val reconciledLocal = engine.karts.firstOrNull { it.id == welcome.seat }
        // A death, respawn or large jump is authority, not smoothable drift.
        val smoothable = hasReconciled && reconciledLocal != null && reconciledLocal.alive == previousLocalAlive &&
            abs(previousLocalX - reconciledLocal.position.x) + abs(previousLocalY - reconciledLocal.position.y) < 600f
        if (smoothable) {
            // With nothing replayed, writeInto left previous equal to current. Restoring the old
            // one-step motion keeps the alpha blend moving as it did before.
            if (keepReplay == 0) {
                reconciledLocal!!.previousPosition = Vector2(
                    reconciledLocal.position.x - previousLocalStepX,
                    reconciledLocal.position.y - previousLocalStepY
                )
                reconciledLocal.previousAngle = reconciledLocal.angle - previousLocalStepAngle
                reconciledLocal.previousAltitude = reconciledLocal.altitude - previousLocalStepAltitude
            }
            val reconciledPosition = reconciledLocal!!.previousPosition.lerp(reconciledLocal.position, lastPhysicsAlpha)
            val reconciledAngle = lerpAngle(
                reconciledLocal.previousAngle,
                reconciledLocal.angle,
                lastPhysicsAlpha
            )
            // Each offset is the old shown pose minus the new blended pose, so right now the new
            // pose plus its offset equals what was on screen.
            correctionX.retarget(previousLocalX - reconciledPosition.x)
            correctionY.retarget(previousLocalY - reconciledPosition.y)
            // lerpAngle at alpha 1 gives the shortest-way target, so this is the signed shortest
            // heading difference.
            correctionAngle.retarget(
                lerpAngle(reconciledAngle, previousLocalAngle, 1f) - reconciledAngle
            )
            correctionAltitude.retarget(
                previousLocalAltitude - lerp(
                    reconciledLocal.previousAltitude,
                    reconciledLocal.altitude,
                    lastPhysicsAlpha
                )
            )
        } else {
            // Changes that are not smoothed show at once.
            correctionX.reset(); correctionY.reset(); correctionAngle.reset()
            correctionAltitude.reset()
        }
        hasReconciled = true
    }

    private fun applyEntities(snapshot: ServerSnapshot) {
        val byId = engine.karts.associateBy { it.id }
        // Snapshot karts with no engine kart of the same id are skipped. Projectiles, pickups and
        // mines are replaced wholesale.
        snapshot.karts.forEach { net -> byId[net.id]?.let { net.writeInto(it) } }

        engine.projectiles.clear()
        snapshot.projectiles.forEach { engine.projectiles += it.toProjectile() }

        engine.pickups.clear()
        snapshot.pickups.forEach { engine.pickups += it.toPickup() }

        engine.mines.clear()
        snapshot.mines.forEach { engine.mines += it.toMine() }
    }

    private fun collectEvents(snapshot: ServerSnapshot) {
        for (net in snapshot.events) {
            // Events already shown by the local combat prediction are not added a second time.
            if (net.id > lastEventId && !combat.confirms(net.toEvent(), snapshot.actions, snapshot.combatReceipts)) {
                freshEvents += net.toEvent()
            }
        }
        // lastEventId only rises, to the largest id in this frame.
        snapshot.events.maxOfOrNull { it.id }?.takeIf { it > lastEventId }?.let { lastEventId = it }
    }

    fun render(physicsAlpha: Float = 1f): GameSnapshot {
        combat.markPresented()
        // Stored so the next apply can rebuild the pose this frame shows.
        lastPhysicsAlpha = physicsAlpha.coerceIn(0f, 1f)
        // Before any snapshot arrives, the local engine state is returned with seat details taken
        // from the welcome.
        val current = latest ?: return engine.snapshot().copy(
            localKartId = welcome.seat,
            scoreToWin = welcome.scoreToWin,
            playerBoatId = welcome.seatBoats.getOrNull(welcome.seat).orEmpty(),
            seatBoatIds = welcome.seatBoats,
            seatNames = welcome.seatNames
        )

        // Drops snapshots wholly behind the render clock, always keeping at least two.
        while (snapshots.size > 2 && snapshots[1].tick <= renderTick) snapshots.removeFirst()
        // before is the newest snapshot at or behind renderTick, and after is the oldest at or
        // past it. Outside the buffered range, each falls back to an end of the buffer.
        val before = snapshots.lastOrNull { it.tick <= renderTick } ?: snapshots.first()
        val after = snapshots.firstOrNull { it.tick >= renderTick } ?: snapshots.last()
        // Fraction of the way from before to after: before 100, after 103 and renderTick 101.5
        // give 0.5.
        val alpha = if (after.tick == before.tick) 1f else
            ((renderTick - before.tick) / (after.tick - before.tick)).toFloat().coerceIn(0f, 1f)
        // Seconds the clock has run past after, capped at 0.1 s; zero while it lies within range.
        val extrapolation = ((renderTick - after.tick) / welcome.tickRate).toFloat()
            .coerceIn(0f, 0.1f)
        val tickSpan = (after.tick - before.tick).toFloat()
        // Sample gap in seconds, used to scale velocities into Hermite tangents.
        val sampleSpan = tickSpan / welcome.tickRate

        // Lead of local prediction over the newest snapshot: 3 steps at alpha 0.5 give 2.5 ticks,
        // and it never goes below 0.
        liveLeadTicks = (predictedSteps - 1 + physicsAlpha.coerceIn(0f, 1f)).toDouble().coerceAtLeast(0.0)
        live?.let {
            it.sync(current, welcome.tickRate, liveLeadTicks)
            engine.setRemoteTurnRates(it.turnRates)
        }
        val localPredictedBeforeRender = engine.karts.firstOrNull { it.id == welcome.seat }
        // Karts come from the newest snapshot's list, so a kart missing from it is not drawn.
        val karts = current.karts.map { net ->
            if (net.id == welcome.seat && localPredictedBeforeRender != null) {
                // The local kart is its predicted blend plus the correction offsets, confined
                // through BoatHull. It is then handed to combat with its previous fields set equal
                // to the current ones.
                val position = localPredictedBeforeRender.previousPosition
                    .lerp(localPredictedBeforeRender.position, physicsAlpha.coerceIn(0f, 1f))
                position.x += correctionX.offset
                position.y += correctionY.offset
                val angle = lerpAngle(
                    localPredictedBeforeRender.previousAngle,
                    localPredictedBeforeRender.angle,
                    physicsAlpha.coerceIn(0f, 1f)
                ) + correctionAngle.offset
                val altitude = (lerp(
                    localPredictedBeforeRender.previousAltitude,
                    localPredictedBeforeRender.altitude,
                    physicsAlpha.coerceIn(0f, 1f)
                ) + correctionAltitude.offset).coerceAtLeast(0f)
                val visible = BoatHull.confinePresentation(
                    position,
                    angle,
                    altitude,
                    localPredictedBeforeRender.airborne,
                    engine.obstacles,
                    ArenaLayout.driftLogs,
                    current.matchTimeSec
                )
                combat.presentationInventory(
                    localPredictedBeforeRender.copy(
                        isPlayer = true,
                        position = visible,
                        angle = angle,
                        previousPosition = visible.copy(),
                        previousAngle = angle,
                        altitude = altitude,
                        previousAltitude = altitude
                    )
                )
            } else if (live == null) {
                val old = before.karts.firstOrNull { it.id == net.id }
                val new = after.karts.firstOrNull { it.id == net.id } ?: net
                val interpolated = new.interpolatedFrom(old, alpha, sampleSpan)
                // Snaps to the newest state when there is no earlier sample, the alive state
                // changed, or the blend lies more than 600 from the newest position.
                val remoteTeleport = old == null || old.alive != net.alive ||
                    abs(net.x - interpolated.x) + abs(net.y - interpolated.y) > 600f
                if (remoteTeleport) net.toKart(isLocal = false)
                else interpolated.copy(
                    x = interpolated.x + interpolated.vx * extrapolation,
                    y = interpolated.y + interpolated.vy * extrapolation
                ).toKart(isLocal = false)
            } else {
                // Live mode poses remote karts ahead of the newest snapshot by the local
                // prediction lead.
                live.pose(net, liveLeadTicks, welcome.tickRate, current.matchTimeSec).toKart(isLocal = false)
            }
        }
        // Remote projectiles follow the same split: live mode extrapolates the newest ones by the
        // lead, otherwise they are interpolated between before and after.
        val remoteProjectiles = if (live != null) {
            val lead = LiveRemotePresentation.leadSeconds(liveLeadTicks, welcome.tickRate)
            current.projectiles.filter { it.ownerId != welcome.seat }
                .map { it.extrapolated(lead, engine).toProjectile() }
        } else after.projectiles.filter { it.ownerId != welcome.seat }.map { net ->
            val old = before.projectiles.firstOrNull { it.id == net.id }
            net.interpolatedFrom(old, alpha).toProjectile()
        }
        // The seat's own projectiles come from the newest snapshot through combat, followed by the
        // ones combat predicts locally.
        val projectiles = remoteProjectiles +
            current.projectiles.filter { it.ownerId == welcome.seat }.map { combat.ownProjectile(it, sinceLatest) } +
            combat.projectiles()
        val events = freshEvents.toList() + combat.events
        val playerState = karts.firstOrNull { it.id == welcome.seat }
        // Pickups that combat hides are removed, and combat's own pickups are appended.
        val pickups = current.pickups.filterNot { combat.hidePickup(it.id) }
            .map { it.toPickup() } + combat.pickups()
        val mines = current.mines.map { it.toMine() } + combat.mines()
        // interpolationAlpha is 1 because every pose above is already blended.
        return GameSnapshot(
            karts = karts,
            projectiles = projectiles,
            pickups = pickups,
            mines = mines,
            obstacles = engine.obstacles,
            playerScore = playerState?.score ?: 0,
            playerKills = playerState?.score ?: 0,
            localKartId = welcome.seat,
            matchTimeSec = current.matchTimeSec,
            matchTimeRemainingSec = current.matchTimeRemainingSec,
            matchOver = current.matchOver,
            winnerId = current.winnerId,
            scoreToWin = welcome.scoreToWin,
            phase = current.phase,
            openingCountdownSec = current.openingCountdownSec,
            overtimeRemainingSec = current.overtimeRemainingSec,
            events = events,
            simulationTick = current.tick,
            interpolationAlpha = 1f,
            presentationTimeSec = presentationTime,
            playerBoatId = welcome.seatBoats.getOrNull(welcome.seat).orEmpty(),
            seatBoatIds = welcome.seatBoats,
            seatNames = welcome.seatNames
        )
    }

    private companion object {
        /**
         * Upper bound on unacknowledged inputs kept for replay.
         */
        const val MAX_PENDING_INPUTS = 64
    }
}
