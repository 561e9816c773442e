package io.rennetec.net

import io.rennetec.game.PlayerInput
import io.ktor.client.HttpClient
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client side of the game connection: owns the socket and the optional fast lane, and exposes
 * server state as [StateFlow]s. Decoded snapshots are handed to [onSnapshot].
 *
 * Call [connect] to join a session (calling it again tears the previous session down first),
 * [sendInput] each tick, and [disconnect] to leave. Socket IO runs on [scope].
 */
class NetClient(
    private val scope: CoroutineScope,
    internal val httpClient: HttpClient = playHttpClient(),
    // Optional replacement for the default way of opening a game connection.
    internal val connector: (suspend (ClientHello, CoroutineScope) -> GameConnection)? = null,
) {
    internal val _state = MutableStateFlow<NetState>(NetState.Idle)
    val state: StateFlow<NetState> = _state.asStateFlow()

    private val _roundTripMs = MutableStateFlow(0L)
    val roundTripMs: StateFlow<Long> = _roundTripMs.asStateFlow()

    /** Latest round status from the server; reset on a new room or a new round. */
    private val _roundStatus = MutableStateFlow<ServerRoundStatus?>(null)
    val roundStatus: StateFlow<ServerRoundStatus?> = _roundStatus.asStateFlow()

    internal var session: GameConnection? = null
    // The running connect/receive job; cancelled on reconnect and disconnect.
    private var pumpJob: Job? = null
    // Optional datagram lane negotiated over the reliable socket; null when not established.
    @Volatile internal var fastLane: FastLanePeer? = null
    @Volatile private var lastLaneReceiptMs = 0L
    // Time of the last send on the lane; a keepalive goes out when it is older than KEEPALIVE_MS.
    @Volatile internal var lastLaneSendMs = 0L
    private val _fastLaneOpen = MutableStateFlow(false)
    /** Whether the optional fast lane is currently open. */
    val fastLaneOpen: StateFlow<Boolean> = _fastLaneOpen.asStateFlow()
    /** Snapshots received over the fast lane for the current session. */
    var laneSnapshots: Long = 0L
        private set

    internal var inputOutbox: InputOutbox? = null
    /**
     * Serializes writes to the socket, so envelopes launched from separate coroutines do not
     * interleave.
     */
    internal val writeLock = Mutex()

    // Invoked from the receive pump for every decoded snapshot.
    var onSnapshot: ((ServerSnapshot) -> Unit)? = null

    // Input sequence number for the current session; skipped steps advance it too.
    private var inputTick = 0L
    // Tick at which the current action press started.
    private var actionId = 0L
    private var actionDown = false

    /** Join the matchmaking queue and (on match) start streaming inputs. Reconnects cleanly if
        called while already connected: the prior session's socket is closed before a new one opens. */
    fun connect(url: String, hello: ClientHello) {
        // Bump the generation first so work belonging to the previous session sees it is stale.
        connectGeneration++
        val thisGeneration = connectGeneration
        // Detach the previous session before opening a new connection.
        laneSnapshots = 0L
        // The old session, outbox and job are captured and the fields cleared before anything is
        // closed, so a pump or send running meanwhile finds nothing to use.
        val previous = session
        val previousOutbox = inputOutbox
        val previousJob = pumpJob
        pumpJob = null
        session = null
        inputOutbox = null
        previousOutbox?.close()
        closeFastLane()
        previousJob?.cancel()
        // Tick and action state restart per session, so a new session starts its ticks from 1.
        inputTick = 0L
        actionId = 0L
        actionDown = false
        _state.value = NetState.Connecting
        // Close the previous session's socket on the scope.
        if (previous != null) scope.launch(block = PreviousSessionCloser(previous))
        pumpJob = scope.launch(block = NetClientSessionRunner(hello, url, this, thisGeneration))
    }

    /** Closes the fast lane and then the reliable socket, without sending a leave request. */
    fun dropSocket() {
        // Unlike disconnect, session, outbox, pump and generation are left as they are; the pump
        // reports the close once the socket ends.
        closeFastLane()
        val connection = session
        scope.launch(block = DroppedSocketCloser(connection))
    }

    /**
     * Creates the fast lane peer, sends its offer over [socket] and keeps the lane alive. The lane
     * is closed if it does not open in time or if it goes silent during a match.
     */
    internal fun CoroutineScope.openFastLane(
        socket: GameConnection,
        inbox: Channel<ByteArray>,
        generation: Int,
    ) {
        val opening = createFastLanePeer() ?: return
        val peer = opening
        fastLane = peer
        lastLaneReceiptMs = 0L
        // Listener before offer, so an early open is not missed.
        peer.setListener(object : FastLaneListener {
            override fun onOpen() {
                // Each callback checks identity so a replaced or closed peer cannot change the
                // shared state or feed the inbox.
                if (fastLane === peer) {
                    lastLaneReceiptMs = nowMs()
                    _fastLaneOpen.value = true
                }
            }
            override fun onMessage(bytes: ByteArray) {
                // Datagrams go into the same inbox the pump reads alongside socket frames.
                if (fastLane === peer) {
                    lastLaneReceiptMs = nowMs()
                    // trySend does not suspend the callback; if the inbox cannot take the datagram
                    // it is dropped.
                    inbox.trySend(bytes)
                }
            }
            override fun onClosed() {
                if (fastLane === peer) _fastLaneOpen.value = false
            }
        })
        peer.createOffer { sdp ->
            // A null offer or a lane replaced in the meantime is ignored.
            if (sdp != null && fastLane === peer) {
                launch(block = FastLaneOfferSender(this@NetClient, socket, sdp))
            }
        }
        // Watchdog: a lane that has not opened after 6 s is closed.
        launch {
            delay(FastLaneConfig.OPEN_TIMEOUT_MS)
            // Only closes if this peer is still current, so a newer lane opened meanwhile is
            // untouched.
            if (fastLane === peer && !peer.isOpen) closeFastLane()
        }
        // Liveness loop: sends keepalives on a quiet lane and fails over to the socket when
        // nothing has been received on the lane for 1.5 s during a match.
        launch {
            // The loop ends as soon as this peer is replaced or a newer connect or disconnect
            // bumps the generation.
            while (isActive && fastLane === peer && generation == connectGeneration) {
                delay(250)
                // Polling every 250 ms with a 400 ms threshold means a quiet lane sends a
                // keepalive roughly every 500 ms.
                if (peer.isOpen && nowMs() - lastLaneSendMs > KEEPALIVE_MS) {
                    // Only a send the lane accepted re-arms the clock.
                    if (peer.send(KEEPALIVE)) lastLaneSendMs = nowMs()
                }
                // lastLaneReceiptMs is 0 until the lane opens, so the silence check is always true
                // before then; the isOpen check stops an unopened lane from being closed here.
                val receiptSilent = nowMs() - lastLaneReceiptMs > FastLaneConfig.SILENCE_TIMEOUT_MS
                // Failover only applies during a match; outside one, a silent lane is kept open.
                if (peer.isOpen && receiptSilent && _state.value is NetState.InMatch) {
                    closeFastLane()
                    runCatching { writeLock.withLock { socket.send(Codec.encode(ClientEnvelope(fastLaneClosed = true))) } }
                }
            }
        }
    }

    /** Closes the fast lane and reports it to the server over the socket. */
    fun abandonFastLane() {
        // Nothing is reported when there is no session or no lane.
        val socket = session ?: return
        if (fastLane == null) return
        closeFastLane()
        scope.launch {
            runCatching { writeLock.withLock { socket.send(Codec.encode(ClientEnvelope(fastLaneClosed = true))) } }
        }
    }

    /** Closes the current fast lane, if any. */
    internal fun closeFastLane() {
        val peer = fastLane ?: return
        // Cleared before close so the identity checks in the listener see the peer as replaced.
        fastLane = null
        _fastLaneOpen.value = false
        // fastLane is already null, so listener callbacks fired by close are ignored.
        runCatching { peer.close() }
    }

    internal suspend fun pump(
        socket: GameConnection,
        epoch: Int,
        snapshots: SnapshotDecoder,
        datagrams: ReceiveChannel<ByteArray>,
    ) {
        while (true) {
            // Socket frames and lane datagrams are read from one place and handled the same way.
            val fromLane = AtomicReference<Boolean?>(false)
            // The flag is a fresh AtomicReference per iteration so the datagram branch can mark
            // its result as lane traffic; a null result means the socket channel closed, which
            // ends the pump.
            val bytes = select<ByteArray?> {
                socket.incoming.onReceiveCatching(SocketFrameUnwrapper())
                datagrams.onReceive(LaneDatagramMarker(fromLane))
            }
            if (bytes == null) {
                // Only the current generation may report the close, and an existing Disconnected
                // reason such as a bye or a slow-connection drop is kept rather than overwritten.
                if (epoch == connectGeneration && _state.value !is NetState.Disconnected) {
                    _state.value = NetState.Disconnected("connection closed")
                }
                return
            }
            // A newer connect or a disconnect has superseded this pump.
            if (epoch != connectGeneration) return
            // Undecodable frames are skipped rather than ending the session, so one bad datagram
            // or frame does not drop the connection.
            val msg = runCatching { Codec.decodeServer(bytes) }.getOrNull() ?: continue
            msg.rtcAnswer?.let { fastLane?.acceptAnswer(it) }
            // Only snapshot or delta messages that arrived over the lane are counted; the counter
            // resets to zero on each connect.
            if (fromLane.get() == true && (msg.snapshot != null || msg.snapshotDelta != null)) {
                laneSnapshots++
            }
            msg.welcome?.let { incoming ->
                val current = (_state.value as? NetState.InMatch)?.welcome
                // With no current match, current is null, so sameRound is false and the round
                // status is cleared, except when the incoming roundId is itself null.
                val sameRound = current?.roundId == incoming.roundId
                if (!sameRound) _roundStatus.value = null
                _state.value = NetState.InMatch(incoming)
            }
            msg.roundStatus?.let { _roundStatus.value = it }
            msg.room?.let {
                _roundStatus.value = null
                _state.value = NetState.InRoom(it)
            }
            msg.queued?.let {
                // A queued notice does not replace a match or room view.
                if (_state.value !is NetState.InMatch && _state.value !is NetState.InRoom) {
                    _state.value = NetState.Queued(it.position, it.humansWaiting, it.secondsUntilBotFill, it.roomCode)
                }
            }
            snapshots.decode(msg)?.let { onSnapshot?.invoke(it) }
            msg.pong?.let { _roundTripMs.value = nowMs() - it.clientTimeMs }
            msg.bye?.let {
                _state.value = NetState.Disconnected(it.reason, it.graceful)
                return
            }
        }
    }

    /** Queues one tick of input and returns its tick number. */
    fun sendInput(input: PlayerInput, viewedServerTick: Long = -1L, skippedSteps: Int = 0): Long {
        val overrun = skippedSteps.coerceAtLeast(0)
        // Skipped steps still consume tick numbers, so with inputTick at 10 and skippedSteps 2 the
        // returned tick is 13; negative skips count as 0.
        inputTick += overrun + 1L
        val tick = inputTick
        // A new press (explicit, or a rising action edge) gets a new action id.
        if (input.actionPressed || (input.action && !actionDown)) actionId = tick
        actionDown = input.action
        // The tick still advances with no session or outbox, so the caller's numbering stays
        // continuous while not connected.
        val current = session ?: return tick
        val outbox = inputOutbox ?: return tick
        val payload = ClientInput(
            tick = tick,
            steer = input.steer,
            throttle = input.throttle,
            action = input.action,
            actionPressed = input.actionPressed,
            roundId = (_state.value as? NetState.InMatch)?.welcome?.roundId ?: 1,
            actionId = actionId,
            viewTick = viewedServerTick,
        )
        // The Disconnected check keeps a second overflow from reporting again and launching
        // another close.
        if (!outbox.offer(payload) && _state.value !is NetState.Disconnected) {
            // The outbox is full: the connection cannot keep up, so drop it.
            _state.value = NetState.Disconnected("Connection is too slow. Please reconnect.")
            inputOutbox?.close()
            scope.launch(block = SlowSocketCloser(current))
        }
        return tick
    }

    /** Asks the server to start the match now. */
    fun sendStartMatch() {
        val current = session ?: return
        scope.launch {
            runCatching { writeLock.withLock { current.send(Codec.encode(ClientEnvelope(startMatch = true))) } }
        }
    }

    /** Sends this seat's ready signal. */
    fun sendReady() = sendControl(ClientEnvelope(ready = true))

    /** Requests a bot count. */
    fun setBotCount(count: Int) = sendControl(ClientEnvelope(botCount = count))

    /** Requests an arena by id. */
    fun setArena(id: String) = sendControl(ClientEnvelope(arenaId = id))

    private fun sendControl(envelope: ClientEnvelope) {
        val current = session ?: return
        scope.launch { runCatching { writeLock.withLock { current.send(Codec.encode(envelope)) } } }
    }

    /** Latency probe. Result lands in [roundTripMs] when its echo comes back. */
    fun ping() {
        val current = session ?: return
        scope.launch {
            val envelope = ClientEnvelope(ping = ClientPing(clientTimeMs = nowMs()))
            runCatching { writeLock.withLock { current.send(Codec.encode(envelope)) } }
        }
    }

    /** Leave the queue or match, close the socket, and return to the idle state. */
    fun disconnect() {
        // The lane is closed and the generation bumped right away; only closing the socket
        // runs on the scope.
        session?.requestLeave()
        closeFastLane()
        // Bumping the generation makes a still-running pump or lane loop from the old session exit
        // at its next check.
        connectGeneration++
        val oldConnection = session
        pumpJob?.cancel()
        pumpJob = null
        inputOutbox?.close()
        inputOutbox = null
        session = null
        _state.value = NetState.Idle
        scope.launch(block = DisconnectedSocketCloser(oldConnection))
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 5_000L
        const val SOCKET_TIMEOUT_MS = 60_000L
        private const val REPEATED_INPUTS = 2
        /** Minimum gap between lane sends before a keepalive datagram goes out. */
        private const val KEEPALIVE_MS = 400L
        /** One-byte keepalive datagram. */
        private val KEEPALIVE = byteArrayOf(0)
    }

    /** Incremented on every connect and disconnect; work from an older generation is ignored. */
    internal var connectGeneration = 0
}
