/*
 * Runs one authoritative match. A fixed-rate coroutine loop drains client inputs from a bounded
 * channel, steps the game engine and sends each seat its own snapshot, welcome or lobby roster.
 * Connection handlers reach the room through acceptGameplay and submitInput, which enqueue without
 * taking the lock. join, resume, the lobby controls and each loop iteration change room state only
 * under one Mutex. The room moves between lobby and an active round: start must be called once to
 * launch the loop, and only the first call to stop releases seats and calls onClosed.
 */
package io.rennetec.authority

import io.rennetec.game.GameEngine
import io.rennetec.game.PlayerInput
import io.rennetec.game.ArenaRoster
import io.rennetec.net.ClientInput
import io.rennetec.net.SERVER_TICK_HZ
import io.rennetec.net.SNAPSHOT_HZ
import io.rennetec.net.ServerEnvelope
import io.rennetec.net.ServerRoom
import io.rennetec.net.ServerSnapshot
import io.rennetec.net.ServerWelcome
import io.rennetec.net.nowMs
import io.rennetec.net.toNet
import io.rennetec.settings.MatchConfig
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.rennetec.net.ClientEnvelope
import io.rennetec.net.coalescedActionViewTick

/**
 * Folds a newly received input into the kart's pending sample, so the engine sees one sample per
 * tick without losing a press that arrived between ticks. A first sample, or one from another
 * round, replaces the old one outright, with actionPressed also set if the action is held.
 */
fun mergePendingInput(
    previous: ClientInput?,
    next: ClientInput,
): ClientInput {
    if (previous == null || previous.roundId != next.roundId) {
        return next.copy(actionPressed = next.actionPressed || next.action)
    }
    // A packet with an older or equal tick, such as tick 10 arriving after tick 12, keeps the
    // newer state, so it cannot roll back throttle or steer.
    if (next.tick <= previous.tick) return previous
    // The press stays latched across merges. For example, previous action=false and next
    // action=true yields actionPressed=true even if the client sent false. The tick loop clears
    // the latch after the engine has consumed it.
    return next.copy(
        actionPressed = previous.actionPressed || next.actionPressed || (next.action && !previous.action),
        viewTick = coalescedActionViewTick(previous, next),
    )
}

/**
 * Caps how many resent recent inputs are taken from one envelope.
 */
private const val MAX_REPEATED_INPUTS = 4

/**
 * The snapshot ack is applied before any other check, so acks count even with no room or no input.
 * Up to 4 recent inputs, taken in listed order, are sorted by tick, and the current input goes
 * last. Duplicates of inputs already seen are then dropped by tick checks in drainCommands and
 * mergePendingInput. The result of submitInput is ignored, so inputs that do not fit in the
 * channel are lost.
 */
suspend fun acceptGameplay(room: MatchRoom?, seat: Seat, envelope: ClientEnvelope, connectionId: String) {
    envelope.snapshotAck?.let { seat.acknowledgeSnapshot(it) }
    if (envelope.input == null && envelope.recentInputs.isEmpty()) return
    val liveRoom = room ?: return
    (
        envelope.recentInputs
            .take(MAX_REPEATED_INPUTS)
            .sortedBy(ClientInput::tick) + listOfNotNull(envelope.input)
        ).forEach { input ->
        liveRoom.submitInput(RoomCommand.Input(seat = seat.kartId, input = input, connectionId = connectionId))
    }
}

/**
 * Also caps total karts, humans plus bots, and bounds kart slot ids to 0..7.
 */
private const val MAX_HUMANS = 8
/**
 * 600_000 ms, which is 10 minutes after a match ends before an idle room is stopped.
 */
private const val RESULTS_HOLD_MS = 600_000L

/**
 * snapshotHz is used as a divisor of SERVER_TICK_HZ. It must be nonzero and no larger than
 * SERVER_TICK_HZ, or the snapshot interval becomes zero.
 */
class MatchRoom(
    val matchId: String,
    seats: List<Seat>,
    private val config: MatchConfig,
    private val scope: CoroutineScope,
    private val seed: Int,
    val roomCode: String = "",
    val privateRoom: Boolean = false,
    private val reconnectGraceMs: Long = 30_000L,
    private val snapshotHz: Int = SNAPSHOT_HZ,
    private val benchmarkMetrics: Boolean = false,
    private val startInLobby: Boolean = false,
    private val lan: Boolean = false,
    private val bindings: SeatBindings = SeatBindings.None,
    private val onClosed: (MatchRoom) -> Unit,
) {
    @Volatile private var seats = seats.toList()
    private val lock = Mutex()
    val humanSeats: List<Seat> get() = seats
    /**
     * A seeded Random makes the simulation reproducible from the seed, which is also sent in each
     * welcome.
     */
    private val engine = GameEngine(Random(seed))
    /**
     * Capacity matches the 512-command drain limit per tick. trySend drops the input and reports
     * false when the channel is full or closed.
     */
    private val commands = Channel<RoomCommand.Input>(512)
    /**
     * Falls back to "beacon-bay" when the configured id sanitizes to empty.
     */
    private var arenaId = ArenaRoster.sanitizeId(config.arenaId).ifEmpty { "beacon-bay" }

    // Room state below is read and written while holding lock; departed and
    // disconnectedAt are also updated from connection callbacks outside it.
    private val pendingInputs = HashMap<Int, ClientInput>()
    private val combatViewTiming = CombatViewTiming()
    /**
     * Highest input tick fed to the engine for each kart. Inputs at or below it are rejected, and
     * it is echoed to the client as ackedInputTick.
     */
    private val ackedInputTicks = HashMap<Int, Long>()
    /**
     * Highest event id already sent to each kart, so later snapshots carry only newer events.
     */
    private val sentEventIds = HashMap<Int, Int>()
    private val departed = AtomicSet<Int>()
    private val disconnectedAt = AtomicMap<Int, Long>()
    /**
     * Incremented by startNextRound, so inputs still in flight from the previous round fail
     * intake.
     */
    private var roundId = 1
    /**
     * Time the match ended. It stays set through the lobby until the next round and drives the
     * idle shutdown.
     */
    private var finishedAt: Long? = null
    // Lobby phase: the host picks bot count and arena and starts the round;
    // after a match the room returns to the lobby.
    private var inLobby = startInLobby
    private var lobbyBotCount = config.botCount
    /**
     * Counts every loop iteration, including lobby ticks.
     */
    private var tick = 0L
    private var maxStepMicros = 0L
    private var maxLateMicros = 0L
    private var job: Job? = null
    private val stopped = AtomicBoolean(false)

    val isInLobby: Boolean get() = inLobby
    val currentArenaId: String get() = arenaId

    /**
     * Non-suspending and lock-free, so connection handlers can call it directly.
     */
    fun submitInput(command: RoomCommand.Input): Boolean = commands.trySend(command).isSuccess

    /**
     * Records a voluntary leave: the seat is removed on the next tick. Clearing disconnectedAt
     * stops the grace timer, and burning the token keeps resume from matching this seat.
     */
    fun markDeparted(kartId: Int) {
        departed += kartId
        disconnectedAt.remove(kartId)
        seats.firstOrNull { it.kartId == kartId }?.burnResumeToken()
    }

    fun onConnectionLost(kartId: Int) {
        // putIfAbsent keeps the first disconnect time, so repeated callbacks do not extend the
        // grace window.
        if (kartId !in departed) disconnectedAt.putIfAbsent(kartId, nowMs())
    }

    /**
     * Join this room as a new seat. Returns false when the room is stopped,
     * full, or has no free kart slot.
     */
    suspend fun join(seat: Seat): Boolean = lock.withLock {
        // The stopped check keeps a closing room from accepting a seat after stop has unbound the
        // others.
        if (stopped.get() || seats.size >= MAX_HUMANS) return@withLock false
        if (!inLobby) {
            // Mid-round join: take the lowest free kart slot and hand it to
            // the new human in the engine before the seat is added.
            val occupied = seats.map { it.kartId }.toSet()
            // Returns false when all ids 0..7 are held.
            val id = (0 until MAX_HUMANS).firstOrNull { it !in occupied } ?: return@withLock false
            seat.kartId = id
            // Clears per-kart state left by an earlier occupant of this id, so a stale ack or
            // event id cannot filter the newcomer's inputs or events.
            departed.remove(id)
            disconnectedAt.remove(id)
            pendingInputs.remove(id)
            combatViewTiming.forget(id)
            ackedInputTicks.remove(id)
            sentEventIds.remove(id)
            ArenaGate.withArena(arenaId) { engine.setSeatControl(id, true, seat.boatId, true) }
            engine.resetNetworkActions(id)
            seats = seats + seat
            bindings.bind(seat, this)
            // Every seat gets a fresh welcome, because human counts and seat names change.
            sendWelcomes()
            broadcastSnapshot()
        } else {
            val occupied = seats.map { it.kartId }.toSet()
            // With fewer than 8 seats holding distinct ids, at least one id in 0..7 is free.
            val id = (0 until MAX_HUMANS).first { it !in occupied }
            seat.kartId = id
            departed.remove(id)
            seats = seats + seat
            // The bot count cap shrinks as humans join.
            lobbyBotCount = lobbyBotCount.coerceAtMost(MAX_HUMANS - seats.size)
            bindings.bind(seat, this)
            sendLobbyRosters()
        }
        true
    }

    /**
     * Bind a freshly handshaken connection to a seat by its resume token.
     * Accepted only while the room still owns the seat, the account matches,
     * and any disconnect grace has not elapsed. The welcome goes out only
     * after the new binding is registered.
     */
    suspend fun resume(
        token: String,
        connection: SeatConnection,
        connectionId: String,
        accountId: String?,
    ): Seat? = lock.withLock {
        // A blank token never matches a seat.
        if (stopped.get() || token.isBlank()) return@withLock null
        val seat = seats.firstOrNull { it.resumeToken == token } ?: return@withLock null
        // A null accountId matches only a seat whose accountId is also null.
        if (seat.accountId != accountId || seat.kartId in departed) return@withLock null
        val disconnectedAtMs = disconnectedAt.get(seat.kartId)
        // The grace check uses >=, so with a 30_000 ms grace a resume exactly 30_000 ms after
        // disconnect is refused.
        if (disconnectedAtMs != null && nowMs() - disconnectedAtMs >= reconnectGraceMs) return@withLock null
        // The old connection is captured before attach, so it can be closed once the new one is in
        // place.
        val previous = seat.connection
        // Rotate the per-connection command identity and stale input state.
        bindings.unbind(seat)
        seat.attach(connection, connectionId)
        disconnectedAt.remove(seat.kartId)
        pendingInputs.remove(seat.kartId)
        combatViewTiming.forget(seat.kartId)
        // Set to 0 rather than removed: any later input with a tick above 0 is accepted, even if
        // the client's counter restarted.
        ackedInputTicks[seat.kartId] = 0
        engine.resetNetworkActions(seat.kartId)
        bindings.bind(seat, this)
        // The close is launched rather than awaited, so it does not run while this call holds the
        // lock.
        if (previous !== connection) scope.launch(block = ReplacedConnectionClose(previous))
        if (!inLobby) {
            sendWelcome(seat)
            broadcastSnapshot()
        } else {
            sendLobbyRosters()
        }
        seat
    }

    /** Host-only lobby controls. */
    suspend fun setLobbyBotCount(seat: Seat, requested: Int) = lock.withLock {
        // Only the seat at index 0, compared by identity, may change lobby settings.
        if (!inLobby || seats.firstOrNull() !== seat) return@withLock
        // For example, 3 humans requesting 10 bots get 5.
        lobbyBotCount = requested.coerceIn(0, MAX_HUMANS - seats.size)
        sendLobbyRosters()
    }

    suspend fun setLobbyArena(seat: Seat, requested: String): Unit = lock.withLock {
        if (!inLobby || seats.firstOrNull() !== seat) return@withLock
        // An unknown arena id is ignored, and no roster is sent.
        ArenaRoster.byId(requested)?.let {
            arenaId = it.id
            sendLobbyRosters()
        }
    }

    /** Host-only: seat fill + bots to 8, rebuild the engine, begin the round. */
    suspend fun startNextRound(seat: Seat): Boolean = lock.withLock {
        // Refuses to start while any human is still inside a reconnect grace window.
        if (stopped.get() || !inLobby || seats.firstOrNull() !== seat || seats.isEmpty() ||
            disconnectedAt.isNotEmpty()) return@withLock false

        // Re-pack humans into kart slots 0..n-1 (leavers free their slot),
        // preserving their chosen boats.
        seats.forEachIndexed { index, existingSeat -> existingSeat.kartId = index }
        // The new roundId invalidates inputs from the previous round.
        roundId += 1
        finishedAt = null
        inLobby = false
        pendingInputs.clear()
        combatViewTiming.clear()
        ackedInputTicks.clear()
        sentEventIds.clear()
        departed.clear()
        // For example, 3 humans with lobbyBotCount 7 give 8 karts, of which 5 are bots.
        val totalKarts = minOf(seats.size + lobbyBotCount, MAX_HUMANS)
        val boats = BotNames.boatsFor(totalKarts, seats.map { it.boatId })
        ArenaGate.withArena(arenaId) {
            engine.resetMatch(
                config.copy(
                    humanCount = seats.size,
                    botCount = totalKarts - seats.size,
                    seatBoatIds = boats,
                    arenaId = arenaId,
                )
            )
        }
        sendWelcomes()
        true
    }

    /** No-op: the room already returns to the lobby when a match ends. */
    suspend fun playAgain(seat: Seat) = Unit

    /**
     * A room that does not start in the lobby builds its match from config at once; a lobby room
     * waits for startNextRound.
     */
    fun start() {
        if (!startInLobby) ArenaGate.withArena(arenaId) {
            val boats = BotNames.boatsFor(config.seatCount, seats.map { it.boatId })
            engine.resetMatch(config.copy(seatBoatIds = boats, arenaId = arenaId))
        }
        job = scope.launch {
            try {
                // finally also runs on cancellation. The compareAndSet in stop makes a second call
                // harmless.
                runRoom()
            } finally {
                // Release the room on every exit path.
                stop("room closed")
            }
        }
    }

    fun stop(
        reason: String,
        graceful: Boolean = false,
    ) {
        // Only the first caller proceeds, so the channel is closed and onClosed is called at most
        // once.
        if (!stopped.compareAndSet(false, true)) return
        job?.cancel()
        commands.close()
        // Snapshot of seats taken before unbinding, so the same list is handed to the shutdown.
        val closing = seats.toList()
        for (seat in closing) bindings.unbind(seat)
        scope.launch(block = RoomShutdown(closing, reason, graceful))
        onClosed(this)
    }

    private suspend fun sendWelcomes() {
        for (seat in seats) sendWelcome(seat)
    }

    /**
     * botCount is derived as engine karts minus seats. Each kart is named after its human seat's
     * displayName, or else by BotNames.
     */
    private suspend fun sendWelcome(seat: Seat) {
        seat.send(
            ServerEnvelope(
                welcome = ServerWelcome(
                    seat = seat.kartId,
                    humanCount = seats.size,
                    botCount = engine.karts.size - seats.size,
                    matchDurationSec = config.matchDurationSec,
                    scoreToWin = config.scoreToWin,
                    snapshotRate = snapshotHz,
                    arenaId = arenaId,
                    serverTick = tick,
                    matchId = matchId,
                    seatBoats = engine.snapshot().seatBoatIds,
                    seatNames = engine.karts.map { kart -> seats.firstOrNull { it.kartId == kart.id }?.displayName ?: BotNames.nameFor(kart.id) },
                    seatIsHuman = engine.karts.map { kart -> seats.any { it.kartId == kart.id } },
                    roomCode = roomCode,
                    seed = seed,
                    resumeToken = seat.resumeToken,
                    roundId = roundId,
                    privateRoom = privateRoom,
                ),
            ),
        )
    }

    private suspend fun sendLobbyRosters() {
        // With no seats there is no host, and nothing is sent.
        val host = seats.firstOrNull() ?: return
        for (seat in seats) {
            seat.send(
                ServerEnvelope(
                    room = ServerRoom(
                        code = roomCode,
                        arenaId = arenaId,
                        hostName = host.displayName,
                        members = seats.map { it.displayName },
                        youAreHost = seat === host,
                        maxSeats = MAX_HUMANS,
                        botCount = lobbyBotCount.coerceAtMost(MAX_HUMANS - seats.size),
                        lan = lan,
                    ),
                ),
            )
        }
    }

    /**
     * Fixed-step loop: stepNanos is 1e9 / SERVER_TICK_HZ, for example 16_666_666 ns at 60 Hz. Each
     * iteration expires grace windows, removes departed seats, drains inputs, steps the engine if
     * a round is live, then sends snapshots or rosters.
     */
    private suspend fun runRoom() {
        lock.withLock { if (inLobby) sendLobbyRosters() else sendWelcomes() }
        val stepNanos = 1_000_000_000L / SERVER_TICK_HZ
        val clock = TimeSource.Monotonic.markNow()
        fun nanoTime(): Long = clock.elapsedNow().inWholeNanoseconds
        var deadline = nanoTime()
        while (currentCoroutineContext().isActive && !stopped.get()) {
            // Lateness is measured before taking the lock, so lock contention counts as lateness.
            if (benchmarkMetrics) maxLateMicros = maxOf(maxLateMicros, (nanoTime() - deadline).coerceAtLeast(0L) / 1_000)
            lock.withLock {
                val now = nowMs()
                // Expire grace windows: a disconnected human silently takes
                // over as a bot and the room may be abandoned as empty.
                disconnectedAt.forEach { kartId, since ->
                    if (now - since >= reconnectGraceMs) departed += kartId
                }
                // Departures from markDeparted and from expired grace are both handled here, in
                // the same tick.
                val removed = seats.filter { it.kartId in departed }
                for (seat in removed) {
                    seats = seats - seat
                    seat.burnResumeToken()
                    bindings.unbind(seat)
                    disconnectedAt.remove(seat.kartId)
                    pendingInputs.remove(seat.kartId)
                    combatViewTiming.forget(seat.kartId)
                    if (!inLobby) ArenaGate.withArena(arenaId) { engine.setSeatControl(seat.kartId, false) }
                }
                if (seats.isEmpty()) {
                    // stop sets stopped, so the loop condition ends the loop after this block
                    // returns.
                    stop("all players left")
                    return@withLock
                }
                if (removed.isNotEmpty()) {
                    lobbyBotCount = lobbyBotCount.coerceAtMost(MAX_HUMANS - seats.size)
                    if (inLobby) sendLobbyRosters() else sendWelcomes()
                }
                // Drained after removals, so inputs from seats removed this tick fail the owner
                // check.
                drainCommands()
                // Only arena combat is simulated; the lobby and a finished
                // match stand still.
                if (!inLobby && !engine.isMatchOver) {
                    // Inputs are built before actionPressed is cleared below, so a latched press
                    // reaches exactly one engine step. Throttle and steer are clamped to -1..1.
                    val inputs = pendingInputs.mapValues { (_, sample) ->
                        PlayerInput(
                            throttle = sample.throttle.coerceIn(-1f, 1f),
                            steer = sample.steer.coerceIn(-1f, 1f),
                            action = sample.action,
                            actionPressed = sample.actionPressed,
                            actionId = sample.actionId,
                        )
                    }
                    // Iterates over a copy, because the loop writes back into pendingInputs.
                    for ((seatKartId, sample) in pendingInputs.toMap()) {
                        ackedInputTicks[seatKartId] = sample.tick
                        // Held throttle, steer and action persist into later ticks when no new
                        // input arrives; only the press edge is cleared.
                        pendingInputs[seatKartId] = sample.copy(actionPressed = false)
                    }
                    val stepStarted = if (benchmarkMetrics) nanoTime() else 0L
                    ArenaGate.withArena(arenaId) { engine.stepOnce(inputs, combatViewTiming.delaysAt(tick)) }
                    if (benchmarkMetrics) maxStepMicros = maxOf(maxStepMicros, (nanoTime() - stepStarted) / 1_000)
                }
                tick += 1
                val matchEnded = !inLobby && engine.isMatchOver
                // The null check makes end-of-match handling run once per round.
                if (matchEnded && finishedAt == null) {
                    finishedAt = now
                    // Round repeats default to the bot count that just played.
                    lobbyBotCount = (engine.karts.size - seats.size).coerceIn(0, MAX_HUMANS - seats.size)
                    broadcastSnapshot() // final scoreboard
                    inLobby = true
                    sendLobbyRosters()
                } else if (!inLobby && tick % (SERVER_TICK_HZ / snapshotHz) == 0L) {
                    broadcastSnapshot()
                }
                if (finishedAt != null && now - finishedAt!! > RESULTS_HOLD_MS) {
                    stop("room idle for 10 minutes", graceful = true)
                }
            }
            // The deadline advances by a fixed step rather than from the current time, so short
            // overruns are caught up. The sleep is at least 1 ms. When more than 8 steps behind,
            // the deadline resets, and the backlog is skipped rather than run in a burst.
            deadline += stepNanos
            val remaining = deadline - nanoTime()
            if (remaining > 0) delay((remaining / 1_000_000L).coerceAtLeast(1)) else if (remaining < -stepNanos * 8) deadline = nanoTime()
        }
    }

    /**
     * At most 512 commands are taken per tick, and later ones wait for the next tick. An empty
     * connectionId passes the connection check from any connection. actionId must lie within
     * 0..tick, and tick must exceed the last acked tick.
     */
    private fun drainCommands() {
        for (index in 0 until 512) {
            val command = commands.tryReceive().getOrNull() ?: break
            val owner = seats.firstOrNull { it.kartId == command.seat }
            val input = command.input
            // Late, disconnected, stale remapped, different-connection,
            // different-round, or non-finite input is rejected at trust intake.
            if (owner == null ||
                disconnectedAt.containsKey(command.seat) ||
                command.seat in departed ||
                (command.connectionId.isNotEmpty() && command.connectionId != owner.connectionId) ||
                input.roundId != roundId ||
                !input.throttle.isFinite() ||
                !input.steer.isFinite() ||
                input.actionId !in 0..input.tick ||
                input.tick <= (ackedInputTicks[command.seat] ?: -1L)
            ) continue
            val previous = pendingInputs[command.seat]
            val merged = mergePendingInput(previous, input)
            pendingInputs[command.seat] = merged
            // View timing is recorded only when the pending sample actually advanced.
            if (previous == null || merged.tick > previous.tick) {
                combatViewTiming.accept(command.seat, tick, merged.viewTick)
            }
        }
        // A disconnected human silently becomes an empty driving intent so a
        // stale last-press or delayed sample cannot continue after reconnect.
        for (kartId in disconnectedAt.keys) {
            // Rewritten every tick while the seat is disconnected, so the kart stays idle. Reusing
            // the acked tick leaves ack state unchanged.
            pendingInputs[kartId] = ClientInput(
                tick = ackedInputTicks[kartId] ?: 0,
                throttle = 0f,
                steer = 0f,
                action = false,
                actionPressed = false,
                roundId = roundId,
            )
            combatViewTiming.forget(kartId)
        }
    }

    /**
     * The base snapshot is built once and copied per seat. Disconnected or departed seats are
     * skipped, and their sentEventIds do not advance. On return, such a seat is sent every event
     * with a newer id still in the engine snapshot.
     */
    private suspend fun broadcastSnapshot() {
        val state = engine.snapshot()
        // Per-seat copies: each connected seat gets the events it has not
        // been sent yet and only its own action confirmations.
        val baseSnapshot = ServerSnapshot(
            tick = tick,
            ackedInputTick = 0L,
            phase = state.phase,
            matchTimeSec = state.matchTimeSec,
            matchTimeRemainingSec = state.matchTimeRemainingSec,
            overtimeRemainingSec = state.overtimeRemainingSec,
            openingCountdownSec = state.openingCountdownSec,
            matchOver = state.matchOver,
            winnerId = state.winnerId,
            karts = state.karts.map { it.toNet() },
            projectiles = state.projectiles.map { it.toNet() },
            pickups = state.pickups.map { it.toNet() },
            mines = state.mines.map { it.toNet() },
            roundId = roundId,
            combatReceipts = true,
            collections = engine.pickupConfirmations.takeLast(64),
            maxStepMicros = maxStepMicros,
            maxTickLatenessMicros = maxLateMicros,
        )
        for (seat in seats) {
            if (disconnectedAt.containsKey(seat.kartId) || seat.kartId in departed) continue
            val newEvents = state.events
                .filter { it.id > (sentEventIds[seat.kartId] ?: 0) }
            // Events are filtered by id, so this relies on ids increasing as events are produced.
            if (newEvents.isNotEmpty()) sentEventIds[seat.kartId] = newEvents.maxOf { it.id }
            val received = ackedInputTicks[seat.kartId] ?: 0L
            val seatSnapshot = baseSnapshot.copy(
                ackedInputTick = received,
                events = newEvents.map { it.toNet() },
                actions = engine.actionConfirmations
                    .filter { it.kartId == seat.kartId }
                    .takeLast(32),
            )
            seat.offerSnapshot(seatSnapshot)
        }
        // Maxima reset here, so each snapshot reports the worst values since the previous one.
        maxStepMicros = 0L
        maxLateMicros = 0L
    }
}
