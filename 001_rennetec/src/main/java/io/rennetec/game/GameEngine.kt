/*
 * Runs a fixed-step boat match and keeps every piece of mutable world state in one object. update
 * cuts frame time into 1/60 s ticks. Each stepOnce ages feedback events, advances the phase clock,
 * and drives karts from human or bot input. It then resolves hazards and hull collisions, fires
 * weapons, records combat history, and advances projectiles, mines and crates. CombatRules and
 * BotPilot receive the engine itself and work on its public lists, while KartMotion changes single
 * karts. Human fire and crate grabs leave numbered receipts in bounded rings, and the preview and
 * predict methods work on copies or on a single kart so clients can guess results without running
 * the full step.
 */
package io.rennetec.game

import io.rennetec.boats.Boat
import io.rennetec.game.GameConstants.DEPTH_CHARGE_MAX_CHARGE_SEC
import io.rennetec.settings.MatchConfig
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * The match simulation on the active [ArenaLayout]: phases and clock, boat motion and
 * hazards, weapons, crates, bots, scoring and feedback events, stepped at a fixed 1/60 s.
 * It starts a default match on construction. The same engine also serves the network:
 * the authority steps it with [stepOnce], and clients use the prediction helpers.
 */
class GameEngine(internal val random: Random = Random.Default) {
    /** What one use of a held item produces, and the kart after it. */
    data class ActionPreview(
        val projectiles: List<Projectile>,
        val mines: List<Mine>,
        val pickups: List<Pickup>,
        val events: List<GameFeedbackEvent>,
        val after: Kart,
    )

    /** Trigger state of one seat: the press being numbered and whether fire is held or armed. */
    private class ActionState {
        /**
         * Id of the press now being served: the client's positive actionId, or else the tick on
         * which the press landed.
         */
        var actionId = 0L
        /**
         * Counts commits made under the current actionId, so one press that fires several times
         * (automatic fire, surge bullets) gives receipts numbered 1, 2, 3 and so on.
         */
        var ordinal = 0
        /**
         * Trigger state seen on the previous step; a press is a rising edge against this.
         */
        var held = false
        /**
         * Set by a press while an automatic item is held, and cleared as soon as the trigger is
         * released.
         */
        var armed = false
    }

    val karts: MutableList<Kart> = mutableListOf()
    val projectiles: MutableList<Projectile> = mutableListOf()
    val pickups: MutableList<Pickup> = mutableListOf()
    val mines: MutableList<Mine> = mutableListOf()
    /**
     * Read from the active arena on every access, so it follows ArenaLayout.activate without a
     * reset.
     */
    val obstacles: List<Obstacle> get() = ArenaLayout.solidObstacles
    /**
     * Falls back to the first kart when no kart has the local id, and throws if the match has no
     * karts at all.
     */
    val player: Kart get() = karts.firstOrNull { it.id == localKartId } ?: karts.first()
    val isMatchOver: Boolean get() = phase == MatchPhase.Finished

    /**
     * Both queues act as rings capped at RECEIPT_RING; the oldest entries drop first.
     */
    private val pickupReceipts = ArrayDeque<PickupConfirmation>()
    private val actionReceipts = ArrayDeque<ActionConfirmation>()
    /**
     * Read-only views of the live queues, not copies, so they change as later steps add receipts.
     */
    val pickupConfirmations: List<PickupConfirmation> get() = pickupReceipts
    val actionConfirmations: List<ActionConfirmation> get() = actionReceipts

    private var config = MatchConfig()
    private var localKartId = 0
    internal var phase = MatchPhase.Countdown
        private set
    private var openingCountdownSec = GameConstants.OPENING_COUNTDOWN_SEC
    private var matchTimeSec = 0f
    private var overtimeRemainingSec = GameConstants.OVERTIME_DURATION_SEC
    private var winnerId: Int? = null
    internal var tick = 0L
        private set
    /**
     * Unspent frame time below one step, carried into the next update call.
     */
    private var accumulator = 0f
    private var interpolationAlpha = 0f
    /**
     * Seats whose one-shot press arrived but has not yet been fed to a step.
     */
    private val pendingPress = HashSet<Int>()
    private val boatIds = mutableListOf<String>()
    private val events = mutableListOf<GameFeedbackEvent>()
    private var nextEventId = 1
    private var nextEntityId = 1
    internal val history = CombatHistory()
    internal val crateTimers = mutableListOf<Float>()
    private val actions = HashMap<Int, ActionState>()
    private val bots = BotPilot(random)
    /**
     * Per-kart time left before another hull impact counts; every step lowers all entries by the
     * step length.
     */
    private val impactCooldown = HashMap<Int, Float>()
    /**
     * Last known turn rates of remote karts, used only to extrapolate their heading in
     * predictContacts.
     */
    private var remoteTurnRates: Map<Int, Float> = emptyMap()

    init {
        resetMatch(MatchConfig())
    }

    /**
     * Starts a fresh match. A blank arena id keeps the active arena; seats past the
     * humans are bots.
     */
    fun resetMatch(config: MatchConfig) {
        // All later reads go through the sanitized copy, never through the raw argument.
        val clean = config.sanitized()
        this.config = clean
        if (clean.arenaId.isNotBlank()) {
            val arena = ArenaRoster.requireById(clean.arenaId)
            if (ArenaLayout.active != arena) ArenaLayout.activate(arena)
        }
        val count = clean.seatCount
        boatIds.clear()
        // Enough explicit seat boats are used as given, trimmed to the seat count. Otherwise
        // Boat.seatBoatIds fills the seats, falling back on the player boat when no seat ids were
        // given.
        boatIds += if (clean.seatBoatIds.size >= count) clean.seatBoatIds.take(count)
        else Boat.seatBoatIds(count, clean.seatBoatIds.ifEmpty { listOf(clean.playerBoatId) })
        karts.clear(); projectiles.clear(); pickups.clear(); mines.clear(); events.clear()
        pickupReceipts.clear(); actionReceipts.clear(); crateTimers.clear(); actions.clear()
        pendingPress.clear(); history.clear(); bots.clear(); impactCooldown.clear()
        val spawns = ArenaLayout.active.openingSpawns
        val taken = mutableListOf<Vector2>()
        for (id in 0 until count) {
            // Seats beyond the arena's opening spawns get a random spot that avoids the spots
            // already taken in this loop.
            val at = spawns.getOrNull(id)?.copy() ?: randomSpawn(random, obstacles, taken)
            taken += at
            // Humans always take the lowest seat ids: with humanCount 2 and seatCount 4, seats 0
            // and 1 are players and 2 and 3 are bots.
            val kart = Kart(id, KartTeam.entries[id], isPlayer = id < clean.humanCount, position = at, angle = facingCentre(at))
            // Previous altitude matches the current one, so the first interpolated frame shows no
            // vertical jump.
            kart.altitude = ArenaLayout.surfaceHeightAt(at)
            kart.previousAltitude = kart.altitude
            karts += kart
        }
        phase = MatchPhase.Countdown
        openingCountdownSec = GameConstants.OPENING_COUNTDOWN_SEC
        matchTimeSec = 0f
        overtimeRemainingSec = GameConstants.OVERTIME_DURATION_SEC
        winnerId = null
        tick = 0L
        accumulator = 0f
        interpolationAlpha = 0f
        // spawnCrate returns false when no pad is free, so a match can start with fewer crates
        // than pickupCount.
        repeat(ArenaLayout.active.pickupCount) { spawnCrate() }
    }

    fun update(deltaSec: Float, input: PlayerInput = PlayerInput()) = update(deltaSec, mapOf(localKartId to input))

    /**
     * Frame-driven: runs as many fixed steps as the accumulated time allows. A press goes
     * into the first step only, and is kept for the next frame when no step runs.
     */
    fun update(deltaSec: Float, inputs: Map<Int, PlayerInput>) {
        // A long hitch counts as at most 0.25 s, or 15 steps. For example, 0.04 s of frame time
        // runs two steps and leaves about 0.0067 s over.
        accumulator += deltaSec.coerceIn(0f, 0.25f)
        // Presses are queued before stepping, so a press made in a frame where no step runs
        // survives to the next frame.
        inputs.forEach { (seat, input) -> if (input.actionPressed) pendingPress += seat }
        // The 1e-6 slack lets an accumulator that holds one step, minus float rounding, still
        // step.
        while (accumulator >= STEP_SEC - 1e-6f) {
            // HashSet.remove returns true only the first time, so only the first step of the frame
            // sees actionPressed.
            stepOnce(inputs.mapValues { (seat, input) -> input.copy(actionPressed = pendingPress.remove(seat)) })
            accumulator -= STEP_SEC
        }
        // In the 0.04 s example, alpha ends near 0.4, the fraction of a step the renderer blends
        // toward the next state.
        interpolationAlpha = (accumulator / STEP_SEC).coerceIn(0f, 1f)
    }

    /**
     * Exactly one 1/60 s tick. Human karts missing from [inputs] sit still; bots drive
     * themselves. [viewDelays] tells, per kart, how many ticks behind its view was, and the
     * shots it fires now test their targets as they stood then.
     */
    fun stepOnce(inputs: Map<Int, PlayerInput>, viewDelays: Map<Int, Int> = emptyMap()) {
        val dt = STEP_SEC
        // Counted before anything else, so history, receipts and fallback action ids all use the
        // new tick.
        tick++
        for (i in events.indices) events[i] = events[i].copy(ageSec = events[i].ageSec + dt)
        // With 0.6 s of lifetime, an event stays in snapshots for about 36 steps.
        events.removeAll { it.ageSec > EVENT_LIFETIME_SEC }
        impactCooldown.replaceAll { _, left -> left - dt }
        for (kart in karts) {
            // Saved before the clock moves, so even countdown and finished steps leave previous
            // equal to current for interpolation.
            kart.previousPosition = kart.position.copy()
            kart.previousAngle = kart.angle
            kart.previousAltitude = kart.altitude
        }
        advanceClock(dt)
        // A finished match still ages events and copies poses but simulates nothing else.
        if (phase == MatchPhase.Finished) return
        if (phase == MatchPhase.Countdown) {
            // A trigger held through the countdown does not fire on the start.
            inputs.forEach { (seat, input) -> actions.getOrPut(seat) { ActionState() }.held = input.action }
            return
        }

        val controls = HashMap<Int, PlayerInput>(karts.size)
        for (kart in karts) {
            // A human seat with no input this step gets an idle PlayerInput. Bots think even while
            // dead, before the respawn check.
            val input = if (kart.isPlayer) inputs[kart.id] ?: PlayerInput() else bots.think(kart, this, dt)
            controls[kart.id] = input
            KartMotion.tickTimers(kart, dt)
            if (!kart.alive) {
                kart.respawnTimer -= dt
                // The kart reappears on the step its timer crosses zero and does not move until
                // the next step.
                if (kart.respawnTimer <= 0f) respawn(kart)
                continue
            }
            val hazard = KartMotion.move(kart, input, dt, matchTimeSec) { kind, who, amount ->
                emit(kind, who.position, who.id, null, who.velocity, amount, null)
            }
            KartMotion.confine(kart, matchTimeSec)
            if (hazard != null) {
                if (hazard == Hazard.Whirlpool) emit(FeedbackEventKind.Swallowed, kart.position, kart.id)
                // Hazard damage equals the kart's full health with no attacker, so the kart always
                // dies and no one scores.
                CombatRules.damage(this, kart, kart.health, null, null, Vector2(), 0f, environment = true)
            }
        }
        // Collisions are resolved only after every kart has moved, and the second confine pass
        // puts back any kart that a push moved out of bounds.
        CombatRules.collideKarts(this, impactCooldown)
        for (kart in karts) if (kart.alive) KartMotion.confine(kart, matchTimeSec)
        for (kart in karts) {
            runWeapons(kart, controls[kart.id] ?: PlayerInput(), dt, viewDelays[kart.id] ?: 0)
        }
        // Poses are recorded after motion and firing but before projectiles advance, so rewound
        // hit tests include this tick.
        history.record(tick, karts)
        CombatRules.stepProjectiles(this, dt)
        CombatRules.stepMines(this, dt)
        CombatRules.stepCrates(this, dt)
        for (kart in karts) {
            // Only bots are checked for being stuck; a stuck bot is moved to the nearest free pad.
            if (!kart.isPlayer && bots.stuck(kart, dt)) recover(kart)
            kart.speedRatio = kart.velocity.length() / GameConstants.KART_MAX_SPEED
        }
    }

    private fun advanceClock(dt: Float) {
        when (phase) {
            MatchPhase.Countdown -> {
                openingCountdownSec -= dt
                // Any overshoot below zero is dropped; the live clock starts at zero on the next
                // step.
                if (openingCountdownSec <= 0f) {
                    openingCountdownSec = 0f
                    phase = MatchPhase.Live
                    emit(FeedbackEventKind.MatchStart, ArenaLayout.active.plaza.let { Vector2(it.centerX, it.centerZ) })
                }
            }
            MatchPhase.Live -> {
                matchTimeSec += dt
                if (matchTimeSec >= config.matchDurationSec) {
                    val leader = soleLeader()
                    // The end of regular time goes to the single top scorer, and any tie at the
                    // top moves the match into overtime.
                    if (leader != null) finish(leader) else phase = MatchPhase.Overtime
                    overtimeRemainingSec = GameConstants.OVERTIME_DURATION_SEC
                }
            }
            MatchPhase.Overtime -> {
                matchTimeSec += dt
                overtimeRemainingSec -= dt
                if (overtimeRemainingSec <= 0f) {
                    overtimeRemainingSec = 0f
                    // At the end of overtime a tie still at the top ends the match with a null
                    // winner.
                    finish(soleLeader())
                }
            }
            MatchPhase.Finished -> Unit
        }
    }

    private fun soleLeader(): Int? {
        // No karts gives null. Scores 3, 3, 1 also give null, because singleOrNull rejects the
        // tie; scores 4, 3 give the id of the kart with 4.
        val best = karts.maxOfOrNull { it.score } ?: return null
        return karts.singleOrNull { it.score == best }?.id
    }

    private fun finish(winner: Int?) {
        phase = MatchPhase.Finished
        winnerId = winner
    }

    /** A kart's life ends: the scorer gets the point, which may end the match. */
    internal fun knockOut(victim: Kart, scorer: Int?, kind: PickupKind?) {
        // The velocity is zeroed and the life state is cleared before the event is emitted, so the
        // event already reflects the knocked-out kart.
        victim.alive = false
        victim.health = 0
        victim.respawnTimer = GameConstants.RESPAWN_SEC
        victim.velocity = Vector2()
        clearLife(victim)
        // A null or unknown scorer credits nobody, as with hazard deaths.
        val credited = karts.firstOrNull { it.id == scorer }
        credited?.let { it.score++ }
        emit(FeedbackEventKind.Knockout, victim.position, victim.id, credited?.id, Vector2(), 1f, kind)
        if (phase == MatchPhase.Finished) return
        // Reaching scoreToWin wins at once. In overtime, any knockout that breaks the tie ends the
        // match.
        if (credited != null && credited.score >= config.scoreToWin) finish(credited.id)
        else if (phase == MatchPhase.Overtime) soleLeader()?.let { finish(it) }
    }

    /** Drops the item, timers and drift a life carried. */
    private fun clearLife(kart: Kart) {
        kart.heldPickup = null
        kart.heldAmmo = 0
        kart.rapidFireArmed = false
        kart.lobChargeSec = 0f
        kart.machineGunTimer = 0f
        kart.shieldTimer = 0f
        kart.spikyTimer = 0f
        kart.foulTimer = 0f
        kart.logSlowTimer = 0f
        kart.isDrifting = false
        kart.driftCharge = 0f
        kart.driftDirection = 0f
        kart.driftBoostTimer = 0f
        kart.airborne = false
        kart.verticalVelocity = 0f
    }

    private fun respawn(kart: Kart) {
        val others = karts.filter { it.alive && it.id != kart.id }
        // Only pads at least 160 units from every other living kart qualify, and the one whose
        // nearest rival is farthest wins. With no rivals all distances count as 0, so the first
        // pad is chosen. With no qualifying pad the spawn is random, avoiding the rivals.
        val spot = ArenaLayout.active.respawnPads
            .filter { pad -> others.none { it.position.distanceTo(pad) < 160f } }
            .maxByOrNull { pad -> others.minOfOrNull { it.position.distanceTo(pad) } ?: 0f }
            ?.copy() ?: randomSpawn(random, obstacles, others.map { it.position })
        // clearLife runs before place, so a kart never brings drift or airborne state into its new
        // life.
        clearLife(kart)
        place(kart, spot, facingCentre(spot))
        kart.health = GameConstants.MAX_HEALTH
        kart.alive = true
        kart.respawnTimer = 0f
        kart.hitFlashTimer = 0f
        kart.lastAttackerId = null
        kart.invulnerabilityTimer = GameConstants.SPAWN_PROTECTION_SEC
        emit(FeedbackEventKind.Respawn, spot, kart.id)
    }

    /** Lifts a stuck bot to the nearest free respawn pad. */
    private fun recover(kart: Kart) {
        // Unlike respawn, this picks the free pad closest to the bot. If no pad is free, the bot
        // stays where it is this step.
        val spot = ArenaLayout.active.respawnPads
            .filter { pad -> karts.none { it !== kart && it.alive && it.position.distanceTo(pad) < 160f } }
            .minByOrNull { it.distanceTo(kart.position) }?.copy() ?: return
        place(kart, spot, facingCentre(spot))
    }

    private fun place(kart: Kart, at: Vector2, angle: Float) {
        kart.position = at
        // Previous pose equals the new pose, so interpolation snaps instead of streaking across
        // the arena.
        kart.previousPosition = at.copy()
        kart.velocity = Vector2()
        kart.angle = angle
        kart.previousAngle = angle
        kart.altitude = ArenaLayout.surfaceHeightAt(at)
        kart.previousAltitude = kart.altitude
        kart.airborne = false
        kart.verticalVelocity = 0f
    }

    private fun facingCentre(at: Vector2): Float {
        val plaza = ArenaLayout.active.plaza
        // atan2 gives the heading that points at the plaza centre, with Vector2.y standing for the
        // arena's z axis.
        return atan2(plaza.centerZ - at.y, plaza.centerX - at.x)
    }

    /** Puts one crate of a random kind on a free, usable pad; false when none is free. */
    internal fun spawnCrate(): Boolean {
        // A pad is free only with no crate within 120 units, no living kart within 140, and a
        // clear spot according to CombatRules.
        val free = ArenaLayout.active.pickupSpawnPads.filter { pad ->
            pickups.none { it.position.distanceTo(pad) < 120f } &&
                karts.none { it.alive && it.position.distanceTo(pad) < 140f } &&
                CombatRules.crateSpotClear(pad)
        }
        if (free.isEmpty()) return false
        val kinds = PickupKind.entries.filter { it.spawnsFromCrate }
        // The kind and the pad are drawn uniformly and independently from the engine's Random, so
        // a seeded Random repeats the same crates.
        pickups += Pickup(nextEntityId++, kinds[random.nextInt(kinds.size)], free[random.nextInt(free.size)].copy())
        return true
    }

    private fun runWeapons(kart: Kart, input: PlayerInput, dt: Float, viewDelay: Int) {
        val state = actions.getOrPut(kart.id) { ActionState() }
        // Either the one-shot flag or a rising edge of the held trigger counts as a press, so a
        // client that sends only held state still fires.
        val pressed = input.actionPressed || (input.action && !state.held)
        state.held = input.action
        // Dead karts still update held, so a trigger kept down through death does not fire on
        // respawn.
        if (!kart.alive) {
            state.armed = false
            return
        }
        if (pressed) {
            state.actionId = input.actionId.takeIf { it > 0L } ?: tick
            state.ordinal = 0
        }
        if (!input.action) state.armed = false
        val kind = kart.heldPickup
        if (pressed && kind?.isAutomatic == true) state.armed = true
        // Automatic items fire every step while armed and held; the cooldown inside
        // CombatRules.fire decides whether a shot actually comes out.
        var fire = pressed || (state.armed && input.action && kind?.isAutomatic == true)
        if (kind == PickupKind.DepthCharge) {
            // Holding a depth charge only builds charge, capped at the maximum; the shot is tested
            // on release.
            if (input.action) {
                kart.lobChargeSec = min(DEPTH_CHARGE_MAX_CHARGE_SEC, kart.lobChargeSec + dt)
                fire = false
            } else fire = pressed || kart.lobChargeSec > 0f
        } else kart.lobChargeSec = 0f
        if (fire) {
            CombatRules.fire(kart, kart.lobChargeSec / DEPTH_CHARGE_MAX_CHARGE_SEC, ::newEntityId, ::newEventId)
                ?.let { commit(kart, it, state, viewDelay) }
        }
        // Shown only while the deck gun is held, so switching items clears the flag on the next
        // step.
        kart.rapidFireArmed = state.armed && kart.heldPickup == PickupKind.DeckGun
        if (kart.machineGunTimer > 0f) {
            kart.machineGunTimer = max(0f, kart.machineGunTimer - dt)
            if (kart.machineGunTimer > 0f && kart.fireCooldown <= 0f) {
                // The surge keeps firing every step the timer is running and the fire cooldown has
                // expired, whether or not the trigger is down.
                commit(kart, CombatRules.surgeBullet(kart, ::newEntityId, ::newEventId), state, viewDelay)
            }
        }
    }

    private fun commit(kart: Kart, fired: ActionPreview, state: ActionState, viewDelay: Int) {
        // Lag compensation is capped at MAX_PROJECTILE_REWIND_TICKS, and negative delays count as
        // zero.
        val rewind = viewDelay.coerceIn(0, MAX_PROJECTILE_REWIND_TICKS)
        fired.projectiles.forEach { it.targetRewindTicks = rewind }
        projectiles += fired.projectiles
        mines += fired.mines
        pickups += fired.pickups
        events += fired.events
        // The ordinal is raised for bots too, but only humans get receipts.
        state.ordinal++
        if (!kart.isPlayer) return
        actionReceipts.addLast(
            ActionConfirmation(
                kart.id, state.actionId, state.ordinal,
                fired.projectiles.map { it.id }, fired.mines.map { it.id }, fired.pickups.map { it.id }, fired.events.map { it.id },
            ),
        )
        while (actionReceipts.size > RECEIPT_RING) actionReceipts.removeFirst()
    }

    internal fun confirmPickup(receipt: PickupConfirmation) {
        pickupReceipts.addLast(receipt)
        while (pickupReceipts.size > RECEIPT_RING) pickupReceipts.removeFirst()
    }

    private fun newEntityId(): Int = nextEntityId++
    private fun newEventId(): Int = nextEventId++

    internal fun emit(
        kind: FeedbackEventKind,
        position: Vector2,
        kartId: Int? = null,
        sourceKartId: Int? = null,
        direction: Vector2 = Vector2(),
        amount: Float = 0f,
        pickupKind: PickupKind? = null,
    ) {
        // Position and direction are copied, so later changes to a kart's vectors cannot alter an
        // emitted event.
        events += GameFeedbackEvent(nextEventId++, kind, position.copy(), 0f, kartId, sourceKartId, direction.copy(), amount, pickupKind)
    }

    /** A deep copy of the world, safe to keep and to read from another thread. */
    fun snapshot(): GameSnapshot {
        val local = karts.firstOrNull { it.id == localKartId }
        return GameSnapshot(
            karts = karts.map { it.copy(position = it.position.copy(), velocity = it.velocity.copy(), previousPosition = it.previousPosition.copy()) },
            projectiles = projectiles.map {
                it.copy(position = it.position.copy(), velocity = it.velocity.copy(), previousPosition = it.previousPosition.copy())
            },
            pickups = pickups.map { it.copy(position = it.position.copy()) },
            mines = mines.map { it.copy(position = it.position.copy()) },
            obstacles = obstacles,
            playerScore = local?.score ?: 0,
            playerKills = local?.score ?: 0,
            localKartId = localKartId,
            matchTimeSec = matchTimeSec,
            matchTimeRemainingSec = max(0f, config.matchDurationSec - matchTimeSec),
            matchOver = isMatchOver,
            winnerId = winnerId,
            scoreToWin = config.scoreToWin,
            phase = phase,
            openingCountdownSec = openingCountdownSec,
            overtimeRemainingSec = overtimeRemainingSec,
            events = events.toList(),
            simulationTick = tick,
            interpolationAlpha = interpolationAlpha,
            playerBoatId = boatIds.getOrElse(localKartId) { Boat.default.id },
            seatBoatIds = boatIds.toList(),
        )
    }

    /** Forgets held, armed and charging fire for [seat], so it does not go off after a pause. */
    fun cancelPlayerActionInput(seat: Int = localKartId) {
        // Marking the trigger as held means a button still down when play resumes is not read as a
        // new rising edge.
        actions.getOrPut(seat) { ActionState() }.apply { held = true; armed = false }
        pendingPress.remove(seat)
        karts.firstOrNull { it.id == seat }?.let { it.lobChargeSec = 0f; it.rapidFireArmed = false }
    }

    /**
     * Hands kart [kartId] to a human or back to a bot, adding the kart when the match has
     * none with that id. [reset] clears what the previous occupant left and respawns it.
     */
    fun setSeatControl(kartId: Int, human: Boolean, boatId: String? = null, reset: Boolean = false) {
        val index = karts.indexOfFirst { it.id == kartId }
        if (index >= 0) {
            // The kart object is replaced by a copy, not changed in place.
            karts[index] = karts[index].copy(isPlayer = human)
        } else {
            val kart = Kart(kartId, KartTeam.entries[kartId.mod(KartTeam.entries.size)], human, Vector2())
            karts += kart
            karts.sortBy { it.id }
            respawn(kart)
        }
        // Pads boatIds with the default boat until every kart and kartId have an entry. With four
        // entries and kartId 6, three defaults are added.
        while (boatIds.size < karts.size || boatIds.size <= kartId) boatIds += Boat.default.id
        if (boatId != null) boatIds[kartId] = Boat.fromId(boatId).id
        // Whoever takes the seat, the bot's memory of this kart is dropped.
        bots.forget(kartId)
        if (reset) {
            val kart = karts.first { it.id == kartId }
            kart.score = 0
            actions.remove(kartId)
            history.forget(kartId)
            respawn(kart)
        }
    }

    /** A new connection numbers its actions from scratch. */
    fun resetNetworkActions(kartId: Int) {
        actions.remove(kartId)
        pendingPress.remove(kartId)
        karts.firstOrNull { it.id == kartId }?.let { it.lobChargeSec = 0f; it.rapidFireArmed = false }
    }

    fun assignLocalKart(seat: Int) {
        localKartId = seat
    }

    /** Takes the clock and phase from the authority. */
    fun applyAuthoritativeClock(
        phase: MatchPhase,
        matchTimeSec: Float,
        overtimeRemainingSec: Float,
        openingCountdownSec: Float,
        matchOver: Boolean,
        winnerId: Int?,
        tick: Long,
    ) {
        // A true matchOver always wins over the phase that was sent.
        this.phase = if (matchOver) MatchPhase.Finished else phase
        this.matchTimeSec = matchTimeSec
        this.overtimeRemainingSec = overtimeRemainingSec
        this.openingCountdownSec = openingCountdownSec
        this.winnerId = winnerId
        this.tick = tick
    }

    /** One step of only [seat]'s own motion; everything else stays as the authority left it. */
    fun predictMovement(seat: Int, input: PlayerInput) {
        val kart = karts.firstOrNull { it.id == seat } ?: return
        kart.previousPosition = kart.position.copy()
        kart.previousAngle = kart.angle
        kart.previousAltitude = kart.altitude
        KartMotion.tickTimers(kart, STEP_SEC)
        // Timers tick in every phase, but motion runs only while the match is live or in overtime.
        if (phase != MatchPhase.Live && phase != MatchPhase.Overtime) return
        // The local match time advances with each predicted step, because move and confine take
        // the match time.
        matchTimeSec += STEP_SEC
        if (!kart.alive) return
        // The event callback is empty and the hazard result is ignored, so prediction neither
        // emits events nor applies hazard damage.
        KartMotion.move(kart, input, STEP_SEC, matchTimeSec) { _, _, _ -> }
        KartMotion.confine(kart, matchTimeSec)
    }

    /** Whether [seat]'s hull touches another kart extrapolated [horizonSec] ahead. */
    fun predictContacts(seat: Int, horizonSec: Float): Boolean {
        // The own kart is tested at its current pose. Other karts are pushed ahead linearly:
        // velocity (100, 0) with a horizon of 0.1 s moves a rival 10 units along x.
        val own = karts.firstOrNull { it.id == seat && it.alive } ?: return false
        return karts.any { other ->
            other.id != seat && other.alive && BoatHull.contact(
                own.position, own.angle,
                other.position + other.velocity.scaled(horizonSec),
                other.angle + (remoteTurnRates[other.id] ?: 0f) * horizonSec,
            ) != null
        }
    }

    fun setRemoteTurnRates(rates: Map<Int, Float>) {
        // toMap copies, so later changes to the caller's map do not reach this engine.
        remoteTurnRates = rates.toMap()
    }

    /** Coasts a presentation proxy one step; false once it is blocked or stopped. */
    fun coastRemote(kart: Kart, turnRate: Float, dt: Float): Boolean = KartMotion.coast(kart, turnRate, dt, matchTimeSec)

    /** False if a shot at [altitude] from [from] to [to] leaves the arena or meets a taller obstacle. */
    fun projectilePathClear(from: Vector2, to: Vector2, altitude: Float): Boolean =
        CombatRules.blockFraction(from, to, altitude) == null

    /** What firing [kart]'s held item would produce, computed on a copy; null if nothing would fire. */
    fun previewAction(kart: Kart, charge01: Float): ActionPreview? {
        // The copy gets fresh vectors, so firing on it never moves or changes the real kart.
        val copy = kart.copy(position = kart.position.copy(), velocity = kart.velocity.copy(), previousPosition = kart.previousPosition.copy())
        // Both id sources share one counter that counts down from -1, so preview ids are negative
        // and never clash with the engine's ids, which start at 1.
        var id = -1
        return CombatRules.fire(copy, charge01, { id-- }, { id-- })
    }

    /** The crate [kart]'s hull touches, if any. */
    fun previewPickup(kart: Kart): Pickup? =
        pickups.firstOrNull { it.alive && it.ownerId == null && CombatRules.touches(kart, it) }

    fun botHardRecoveryCounts(): Map<Int, Int> = bots.recoveryCounts()

    fun botHardRecoveryLocations(): Map<Int, List<Vector2>> = bots.recoveryLocations()

    companion object {
        private const val STEP_SEC = 1f / 60f
        /** Events stay in snapshots this long, so consumers can de-duplicate them by id. */
        private const val EVENT_LIFETIME_SEC = 0.6f
        // Capacity of both receipt rings; a 257th receipt pushes out the oldest.
        private const val RECEIPT_RING = 256

        // Reads the active arena, so the result changes after ArenaLayout.activate.
        fun buildArenaObstacles(): List<Obstacle> = ArenaLayout.solidObstacles

        /** Every rule an authored arena breaks, prefixed with its id; empty when all could ship. */
        fun authoredPositionViolations(): List<String> =
            (ArenaRoster.shipped + listOf(ArenaRoster.glacierInlet, ArenaRoster.wraithHarbor, ArenaRoster.emberChannel, ArenaRoster.sunscarOasis))
                .flatMap { arena -> arena.violations().map { "${arena.id}: $it" } }
    }
}
