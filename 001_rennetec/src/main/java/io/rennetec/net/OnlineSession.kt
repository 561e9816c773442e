package io.rennetec.net

import io.rennetec.game.GameSnapshot
import io.rennetec.game.PlayerInput
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one online run from the frame loop: applies arrived server snapshots,
 * sends inputs on fixed steps, predicts locally and renders the result.
 */
class OnlineSession(
    private val serverUrl: String,
    private val hello: ClientHello,
    scope: CoroutineScope,
    private val client: NetClient = NetClient(scope),
    /** True for a LAN game. */
    val lan: Boolean = false,
) {
    /** The UI mirrors the client's connection state 1:1. */
    val state: StateFlow<NetState> = client.state

    /** Round-trip time for the connection indicator. */
    val roundTripMs: StateFlow<Long?> = client.roundTripMs

    /** Between-round lobby status from the server. */
    val roundStatus: StateFlow<ServerRoundStatus?> = client.roundStatus

    /** Whether this match runs over the UDP fast lane. */
    val fastLaneOpen: StateFlow<Boolean> = client.fastLaneOpen

    /** The client's fast-lane snapshot counter. */
    val laneSnapshots: Long get() = client.laneSnapshots

    /** Abandon the fast lane mid-match. */
    fun abandonFastLane(): Unit = client.abandonFastLane()

    /** Which seat the server assigned us once matched; -1 until then. */
    private val _seat = MutableStateFlow(-1)
    val seat: StateFlow<Int> = _seat.asStateFlow()

    /** True while a resume attempt is in flight. */
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    // ---- Stats counters: observable frame rate, update rate, display delay,
    // and authority correction.
    private var statsElapsed = 0f
    private var statsFrames = 0
    private var statsUpdates = 0
    private var updateGap = 0f
    private var largestUpdateGap = 0f
    private var largestCorrection = 0f
    private val _networkStats = MutableStateFlow(NetworkStats())
    /** Connection-quality numbers — see [NetworkStats]. */
    val networkStats: StateFlow<NetworkStats> = _networkStats.asStateFlow()

    // Snapshots arrive on the socket listener; the frame loop drains them here into
    // the current match's presentation layer. Each arrival keeps its local arrival time.
    private data class Arrival(val snapshot: ServerSnapshot, val seconds: Double)

    /**
     * When the frame loop stalls, the oldest unread snapshots are dropped first and the newest 64
     * are kept, so the socket listener never blocks on a full buffer.
     */
    private val inbound = Channel<Arrival>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val arrivalClock = TimeSource.Monotonic.markNow()

    /**
     * This is kept after a disconnect so that the last presentation can still be rendered. Only
     * close() clears it.
     */
    private var match: RemoteMatch? = null
    private var seatedWelcome: ServerWelcome? = null

    private val frameClock = PredictionFrameClock()
    private val inputLatch = FixedStepInputLatch()

    init {
        // Stamp packet arrival at the socket boundary, in seconds since the session
        // was created, since a snapshot may be drained much later by the frame loop.
        client.onSnapshot = { snapshot ->
            inbound.trySend(
                Arrival(snapshot, arrivalClock.elapsedNow().inWholeNanoseconds / 1_000_000_000.0)
            )
        }
    }

    /** Open the connection and say hello; the server queues us for the match. */
    fun connect() {
        client.connect(serverUrl, hello)
    }

    fun startMatch() {
        client.sendStartMatch()
    }

    fun setBotCount(count: Int) {
        client.setBotCount(count)
    }

    fun setArena(id: String) {
        client.setArena(id)
    }

    fun playAgain() {
        client.sendReady()
    }

    private var resumeMatchId = ""
    private var resumeToken = ""

    /** True when the session parted without being evicted (`graceful = false`)
     *  and a resume token is known. */
    val canResume: Boolean
        get() = (state.value as? NetState.Disconnected)?.graceful == false &&
            resumeToken.isNotBlank()

    /** Re-dial and resume the parted session. */
    fun reconnect() {
        // There is nothing to resume without a token, so no dial is attempted.
        if (resumeToken.isBlank()) return
        // Clearing the seated welcome means the next InMatch welcome cannot short-circuit on
        // equality. It must match the stored ids or it will start a fresh match.
        seatedWelcome = null
        _reconnecting.value = true
        client.connect(
            serverUrl,
            hello.copy(
                intent = PlayIntent.RECONNECT,
                matchId = resumeMatchId,
                resumeToken = resumeToken,
            ),
        )
    }

    /** Simulate an abnormal transport loss by dropping the socket. */
    fun dropConnection() {
        client.dropSocket()
    }

    /** Advance one frame: apply arrived snapshots, update stats, send and predict
     *  inputs on fixed steps, and ping on its own cadence. */
    fun frame(deltaSec: Float, input: PlayerInput): GameSnapshot? {
        val s = state.value
        if (s is NetState.InMatch) {
            _reconnecting.value = false
            // This runs on every in-match frame. A welcome with a blank token leaves the
            // previously stored resume identity unchanged.
            rememberResume(s.welcome)
        }
        if (s is NetState.Disconnected) {
            _reconnecting.value = false
            // Hold the last presentation when the session ends or aborts.
            return match?.render()
        }
        if (s !is NetState.InMatch) {
            // Not yet placed. A final result can arrive before the UI observes
            // `InMatch`; drain into match state without advancing simulation time.
            match?.let { finished ->
                val late = ArrayList<ServerSnapshot>()
                val arrivals = ArrayList<Double>()
                while (true) {
                    // After a close, the channel reports closed and tryReceive fails; getOrNull
                    // then yields null and ends the drain.
                    val arrival = inbound.tryReceive().getOrNull() ?: break
                    late += arrival.snapshot
                    arrivals += arrival.seconds
                }
                // Only snapshots are applied here. The render clock and prediction are not
                // advanced while the session is outside InMatch.
                if (late.isNotEmpty()) finished.applyAll(late, arrivals)
            }
            return match?.render()
        }
        val active = ensureMatch(s.welcome) ?: return match?.render()

        // Sample the input before applying arrived snapshots.
        active.sampleInput(input)

        // Drain snapshots from the socket listener into the current presentation
        // layer, each stamped with when it actually ARRIVED.
        val arrived = ArrayList<ServerSnapshot>()
        val arrivals = ArrayList<Double>()
        while (true) {
            val arrival = inbound.tryReceive().getOrNull() ?: break
            arrived += arrival.snapshot
            arrivals += arrival.seconds
        }
        active.applyAll(arrived, arrivals)

        // ---- Stats (see NetworkStats), published once per second.
        val frameSeconds = deltaSec.coerceAtLeast(0f)
        statsElapsed += frameSeconds
        statsFrames += 1
        updateGap += frameSeconds
        // The gap is taken before a fresh arrival resets it, so the frame that ends a gap still
        // counts that frame's time in the gap.
        largestUpdateGap = max(largestUpdateGap, updateGap)
        statsUpdates += arrived.size
        // The gap keeps growing across frames in which no snapshot arrives.
        if (arrived.isNotEmpty()) updateGap = 0f
        // Keep the largest correction seen during the window.
        largestCorrection = max(largestCorrection, active.correctionDistance)
        // The window closes on the first frame at or past one second. Rates divide by the real
        // elapsed time, so 61 frames over 1.016 s publish as 60 fps.
        if (statsElapsed >= 1f) {
            _networkStats.value = NetworkStats(
                fps = (statsFrames / statsElapsed).roundToInt(),
                updatesPerSecond = (statsUpdates / statsElapsed).roundToInt(),
                maxUpdateGapMs = (largestUpdateGap * 1000).roundToInt(),
                correctionUnits = largestCorrection.roundToInt(),
                bufferDelayMs = active.bufferDelayMs,
                combat = active.combatTiming,
                remoteLeadMs = active.remoteLeadMs,
                fastLane = client.fastLaneOpen.value,
            )
            statsElapsed = 0f
            statsFrames = 0
            statsUpdates = 0
            largestUpdateGap = 0f
            largestCorrection = 0f
        }

        // The render clock advances every frame.
        active.advanceRenderClock(deltaSec)

        // Hand the input to the latch, then work out how many fixed steps are due.
        inputLatch.offer(input)
        frameClock.advance(deltaSec)

        // Each fixed step sends its input, records it against the returned tick,
        // then predicts it. Skipped steps are reported with the first one.
        repeat(frameClock.steps) { step ->
            val sent = inputLatch.take(input)
            // Only the first step of a frame carries the skipped-step count, so the server is told
            // about each skipped step once. A step sent with a tick is recorded before it is
            // predicted, so the history already holds it when a later snapshot is reconciled.
            val tick = client.sendInput(sent, active.viewedServerTick, if (step == 0) frameClock.skippedSteps else 0)
            active.recordInput(tick, sent)
            active.predictStep(sent)
        }

        // Keepalive ping.
        sinceLastPing += deltaSec
        // The ping cadence follows the summed frame deltas, not the wall clock. Any overshoot past
        // two seconds is discarded rather than carried into the next interval.
        if (sinceLastPing >= PING_INTERVAL_SEC) {
            sinceLastPing = 0f
            client.ping()
        }

        // Alpha is the fraction of a fixed step left over, used to blend between predicted states.
        return active.render(frameClock.alpha)
    }

    private var sinceLastPing = 0f

    /** Own authoritative position; `null` off-match. */
    fun authoritativeSelfPosition(): Pair<Float, Float>? = match?.authoritativeSelf()

    // === Private ===

    /** Stash the resume identity from a welcome, so a later drop can be resumed. */
    private fun rememberResume(welcome: ServerWelcome) {
        if (welcome.resumeToken.isBlank()) return
        resumeMatchId = welcome.matchId
        resumeToken = welcome.resumeToken
    }

    private fun ensureMatch(welcome: ServerWelcome): RemoteMatch? {
        // Same welcome and a live match: nothing to do. A different welcome is treated as a new
        // round only when its match or round id changes.
        if (match != null && seatedWelcome == welcome) return match
        if (
            match != null &&
            seatedWelcome?.matchId == welcome.matchId &&
            seatedWelcome?.roundId == welcome.roundId
        ) {
            // Same match and round: only the welcome is replaced. Simulation,
            // render clocks, input history, and frame stats all survive.
            seatedWelcome = welcome
            match?.updateWelcome(welcome)
            return match
        }

        // A new match or round starts from clean clocks, latch and stats, so numbers from the
        // previous round never leak into the first window of this one.
        seatedWelcome = welcome
        frameClock.reset()
        statsElapsed = 0f
        statsFrames = 0
        statsUpdates = 0
        updateGap = 0f
        largestUpdateGap = 0f
        largestCorrection = 0f
        _networkStats.value = NetworkStats()
        inputLatch.reset()
        return RemoteMatch(
            welcome,
            presentation = PresentationConfig(live = true),
        ).also {
            match = it
            _seat.value = welcome.seat
        }
    }

    /** Close the connection and discard the match. */
    fun close() {
        resumeMatchId = ""
        resumeToken = ""
        _reconnecting.value = false
        client.disconnect()
        // Closing the channel makes any later trySend from the listener fail quietly rather than
        // queue snapshots.
        inbound.close()
        match = null
        seatedWelcome = null
    }

    private companion object {
        const val PING_INTERVAL_SEC = 2f
    }
}
