package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.rennetec.ads.MatchAds
import io.rennetec.audio.AudioDirector
import io.rennetec.game.GameEngine
import io.rennetec.game.InputController
import io.rennetec.game.LocalController
import io.rennetec.game.LocalParty
import io.rennetec.game.matchStandings
import io.rennetec.net.LocalPads
import io.rennetec.net.NetState
import io.rennetec.net.NetworkStats
import io.rennetec.net.OnlineSession
import io.rennetec.progression.PlayerProgress
import io.rennetec.render.RenderBackend
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.social.reportMatchFinished
import io.rennetec.ui.components.MatchSystemBars
import io.rennetec.ui.components.TouchLayoutEditor
import io.rennetec.ui.components.showTouchControls
import io.rennetec.ui.input.GamepadRumble
import io.rennetec.ui.input.PlatformGamepad
import io.rennetec.ui.input.applyPreferences
import io.rennetec.ui.input.platformGameControls

/** In-match screen: runs the simulation, renders the scene and shows the match overlays. */
@Composable
fun GameScreen(
    matchConfig: MatchConfig,
    preferences: PlayerPreferences,
    onPreferencesChange: (PlayerPreferences) -> Unit,
    onExitToMenu: () -> Unit,
    online: OnlineSession? = null,
    presented: Boolean = true,
    matchSessionId: Int = 0,
    onContinueToLobby: (() -> Unit)? = null,
    /** Couch-coop party, used offline with two or more seats. Keyboard seats share the main input. */
    localParty: LocalParty? = null,
    onBackToParty: (() -> Unit)? = null,
) {
    val isOnline = online != null
    // A party counts only offline and with at least two seats; otherwise the single-player pad
    // path runs.
    val effectiveParty = localParty?.takeIf { online == null && it.size >= 2 }
    // Keyed on matchSessionId too, so a new session with the same config still gets a fresh
    // engine.
    val engine = remember(matchConfig, matchSessionId) { GameEngine().apply { resetMatch(matchConfig) } }
    val input = remember { InputController() }
    val audio = remember { AudioDirector() }
    val rumble = remember { GamepadRumble() }

    // Keyboard seats share [input]; every pad seat gets its own controller.
    val seatControllers = remember(effectiveParty) {
        effectiveParty?.seats?.map { seat ->
            if (seat.controller == LocalController.Keyboard) input else InputController()
        }
    }
    // Pad id bound to each seat; null for keyboard seats.
    val seatPads = remember(effectiveParty) {
        // A state list, so taking over a seat is observed by the rumble lambdas and loops reading
        // it.
        mutableStateListOf<String?>().apply {
            effectiveParty?.seats?.forEach { seat ->
                add((seat.controller as? LocalController.Pad)?.padId)
            }
        }
    }
    val seatRumbles = remember(effectiveParty) {
        effectiveParty?.seats?.indices?.map { seat ->
            GamepadRumble(playRumble = { durationMs, strength ->
                seatPads.getOrNull(seat)?.let { padId -> LocalPads.rumble(padId, durationMs, strength) }
            })
        }
    }
    val splitViewers = remember(effectiveParty) { effectiveParty?.seats?.indices?.toList() ?: emptyList() }
    // Seat whose pad is no longer connected.
    var missingSeat by remember(effectiveParty) { mutableStateOf<Int?>(null) }
    var snapshot by remember { mutableStateOf(engine.snapshot()) }
    // Keyed on engine, so a rematch does not reuse frames from the previous match.
    val gameFrames = remember(engine) { GameFrameCache(engine.snapshot()) }
    val drivesLoop = RenderBackend.scene.drivesGameLoop
    var paused by remember { mutableStateOf(false) }
    // Network stats frozen at the moment of pausing.
    var pausedNetworkStats by remember { mutableStateOf<NetworkStats?>(null) }
    var gameOver by remember { mutableStateOf(false) }
    var controlsPage by remember { mutableStateOf(MatchControlsPage.Closed) }
    // Resuming always closes the controls pages, so the next pause opens at the plain pause menu.
    LaunchedEffect(paused) { if (!paused) controlsPage = MatchControlsPage.Closed }
    val sceneVisible = presented && !paused && !gameOver
    // When true the renderer drives the game loop instead of the Compose frame clock.
    val renderLoopAlive = drivesLoop && (sceneVisible || RenderBackend.scene.drivesGameLoopWhenHidden)
    val keyboardFocus = remember { FocusRequester() }

    val netState = online?.state?.collectAsState()?.value
    val pingMs = online?.roundTripMs?.collectAsState()?.value ?: 0L
    val networkStats = online?.networkStats?.collectAsState()?.value
    // While paused the frozen stats are shown, falling back to live ones if none were captured.
    val displayedNetworkStats = if (paused) (pausedNetworkStats ?: networkStats) else networkStats
    val reconnecting = online?.reconnecting?.collectAsState()?.value ?: false
    val canResume = online?.canResume ?: false
    val lostConnection = (netState as? NetState.Disconnected)?.takeIf { !it.graceful }
    // Ads follow results only in internet matches, never LAN or offline.
    val adAfterResults = online != null && !online.lan

    LaunchedEffect(adAfterResults, matchSessionId, gameOver) {
        if (adAfterResults) MatchAds.prepare()
    }
    MatchSystemBars(presented)

    var reportedFinish by remember(engine) { mutableStateOf(false) }
    // A new engine starts from a clean state.
    LaunchedEffect(engine) {
        snapshot = engine.snapshot()
        gameOver = false
        paused = false
        reportedFinish = false
        resetInputs(input, seatControllers)
        rumble.reset()
        seatRumbles?.forEach { it.reset() }
        engine.cancelPlayerActionInput()
    }
    // Reports the finished match and awards progress once per finish.
    LaunchedEffect(gameOver) {
        if (!gameOver) PlayerProgress.clearAward()
        // reportedFinish is keyed on the engine, so a rematch with a new engine can report again,
        // while recomposition within one match cannot.
        if (gameOver && !reportedFinish) {
            reportedFinish = true
            val playerWon = snapshot.winnerId != null &&
                snapshot.karts.firstOrNull { it.isPlayer }?.id == snapshot.winnerId
            // Party matches are not reported; standings still award progress to the local entry.
            if (effectiveParty == null) {
                reportMatchFinished(snapshot.playerScore, playerWon)
            }
            matchStandings(snapshot).firstOrNull { it.isLocal }?.let { you ->
                PlayerProgress.awardMatch(you.score, you.rank, snapshot.matchTimeSec)
            }
        }
    }
    LaunchedEffect(preferences) {
        PlatformGamepad.applyPreferences(preferences)
    }
    // Back in the room while online: the match is over.
    LaunchedEffect(netState is NetState.InRoom) {
        // gameOver is checked so returning to the room after the results does not reset input a
        // second time.
        if (isOnline && netState is NetState.InRoom && !gameOver) {
            input.reset()
            engine.cancelPlayerActionInput()
            gameOver = true
        }
    }
    LaunchedEffect(presented, paused, gameOver, preferences.sfxEnabled, preferences.muted) {
        audio.muted = preferences.muted
        audio.sfxEnabled = preferences.sfxEnabled
        audio.active = sceneVisible
        if (sceneVisible) audio.prepare()
    }

    LaunchedEffect(engine, paused, gameOver, isOnline, presented, renderLoopAlive) {
        // When the renderer drives the loop it calls advanceGameFrame itself; running this loop
        // too would advance the game twice per frame.
        if (renderLoopAlive) return@LaunchedEffect
        // Online play keeps simulating while paused or after the finish, because the match runs on
        // for other players; offline it stops.
        if (!presented || (paused && !isOnline) || (gameOver && !isOnline)) return@LaunchedEffect
        var lastFrameMs = 0L
        // Frame timing probe, compiled out while FRAME_PROBE is false.
        var fpFrames = 0
        var fpWindowStart = 0L
        var fpWorstMs = 0L
        while (true) {
            withFrameMillis { frameMs ->
                if (FRAME_PROBE) {
                    if (fpWindowStart == 0L) fpWindowStart = frameMs
                    fpFrames++
                }
                // The first frame only records a timestamp, so the first step never uses a dt
                // measured from zero.
                if (lastFrameMs != 0L) {
                    // A clock that steps backwards gives dt 0 rather than a negative step; e.g.
                    // frames at 1000 and 1016 ms give dt 0.016 s.
                    val dt = ((frameMs - lastFrameMs).coerceAtLeast(0L)) / 1000f
                    if (FRAME_PROBE) fpWorstMs = maxOf(fpWorstMs, frameMs - lastFrameMs)
                    advanceGameFrame(dt)
                }
                lastFrameMs = frameMs
            }
        }
    }
    LaunchedEffect(paused, gameOver, presented) {
        if (presented && !paused && !gameOver) keyboardFocus.requestFocus()
    }
    // Keyed on Unit, so this cleanup runs once when the screen leaves composition; it reapplies
    // preferences to the platform gamepad on the way out.
    DisposableEffect(Unit) {
        onDispose {
            audio.active = false
            rumble.reset()
            resetInputs(input, seatControllers)
            engine.cancelPlayerActionInput()
            PlatformGamepad.applyPreferences(preferences)
        }
    }
    // Party pads: per-seat input, pad loss and seat takeover.
    LaunchedEffect(presented, effectiveParty) {
        if (!presented || effectiveParty == null || seatControllers == null) return@LaunchedEffect
        // Edge state is kept per pad id, so each pad's presses are detected on their own.
        val pauseDown = HashMap<String, Boolean>()
        val confirmDown = HashMap<String, Boolean>()
        while (true) {
            withFrameMillis {
                val pads = LocalPads.pollAll()
                val connected = pads.mapTo(HashSet()) { it.id }
                // Phone pads receive the current seat mapping each frame, including takeovers made
                // this frame.
                LocalPads.phones?.let { host ->
                    host.assignSeats(
                        buildMap {
                            seatPads.forEachIndexed { seat, padId ->
                                if (padId != null) put(padId, seat to effectiveParty.seats[seat].name)
                            }
                        },
                        false,
                    )
                }
                seatPads.forEachIndexed { seat, padId ->
                    if (padId != null) {
                        val pad = pads.firstOrNull { it.id == padId }?.state
                        if (pad != null && !paused && !gameOver) {
                            seatControllers[seat].applyGamepad(pad.steer, pad.throttle, pad.action || pad.jump)
                        } else {
                            // A paused, finished or lost seat is driven to neutral every frame, so
                            // its kart does not keep the last steer or throttle.
                            seatControllers[seat].applyGamepad(0f, 0f, false)
                        }
                    }
                }
                // First seat whose bound pad is absent from this poll; -1 from indexOfFirst
                // becomes null. Only the lowest such seat is reported when several pads drop.
                val orphan = seatPads.indexOfFirst { it != null && it !in connected }.takeIf { it >= 0 }
                // The party pauses only on the frame the loss first appears (missingSeat still
                // null); later frames keep missingSeat set without pausing again, so a manual
                // resume holds while the pad stays gone.
                if (orphan != null && missingSeat == null && !paused && !gameOver) setPaused(true)
                missingSeat = orphan
                for (reading in pads) {
                    val pad = reading.state
                    // A pad seen for the first time counts as already held, so a button held while
                    // it connects does not fire; the press registers only after a release.
                    val pausePressed = pad.pause && !(pauseDown[reading.id] ?: true)
                    val confirmPressed = pad.confirm && !(confirmDown[reading.id] ?: true)
                    pauseDown[reading.id] = pad.pause
                    confirmDown[reading.id] = pad.confirm
                    // Pause and confirm from any bound pad act for the whole party; unbound pads
                    // can only take over a lost seat.
                    if (reading.id in seatPads) {
                        if (pausePressed && !gameOver) setPaused(!paused)
                        if (confirmPressed) {
                            if (gameOver) {
                                rematch()
                                // Skips the resume branch so the confirm that starts a rematch
                                // does not also touch the pause state.
                                continue
                            }
                            if (paused) setPaused(false)
                        }
                        continue
                    }
                    // A spare pad takes over the seat that lost its pad.
                    if (confirmPressed && orphan != null) seatPads[orphan] = reading.id
                }
            }
        }
    }
    // Single-player pad.
    LaunchedEffect(presented, effectiveParty) {
        if (!presented || effectiveParty != null) return@LaunchedEffect
        // Starting as held means a button still down from the menu does not pause or confirm on
        // the first frame; the press counts only after a release.
        var pauseWasDown = true
        var confirmWasDown = true
        while (true) {
            withFrameMillis {
                val pad = PlatformGamepad.poll()
                if (pad != null) {
                    if (!paused && !gameOver) {
                        input.applyGamepad(pad.steer, pad.throttle, pad.action || pad.jump)
                    }
                    if (pad.pause && !pauseWasDown && !gameOver) setPaused(!paused)
                    if (pad.confirm && !confirmWasDown) {
                        if (gameOver) {
                            rematch()
                        } else if (paused) {
                            setPaused(false)
                        }
                    }
                    pauseWasDown = pad.pause
                    confirmWasDown = pad.confirm
                } else {
                    input.applyGamepad(0f, 0f, false)
                    // With no pad these reset to false, so a button already down when the pad
                    // reconnects counts as a fresh press on its first frame.
                    pauseWasDown = false
                    confirmWasDown = false
                }
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0F1C))
            .then(
                if (presented) {
                    Modifier.platformGameControls(
                        input,
                        keyboardFocus,
                        {
                            // The same key pauses during play and leaves the results once the
                            // match is over.
                            if (gameOver) {
                                if (adAfterResults) MatchAds.show(onExitToMenu) else onExitToMenu()
                            } else {
                                setPaused(!paused)
                            }
                        },
                        { engine.cancelPlayerActionInput() },
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        RenderBackend.scene.Scene(
            snapshot,
            if (sceneVisible) Modifier.fillMaxSize() else Modifier.size(1.dp),
            input,
            { setPaused(true) },
            sceneVisible,
            if (renderLoopAlive && presented) ::advanceGameFrame else null,
            splitViewers,
        )
        RenderBackend.scene.HudLayer(sceneVisible, input) {
            MatchHud(
                snapshot = snapshot,
                preferences = preferences,
                onPause = { setPaused(true) },
                modifier = Modifier.matchParentSize(),
            )
        }
        when {
            // Overlays are shown in this order: reconnecting, lost connection, results, party
            // pause, controls pages, then the plain pause menu.
            !presented -> Unit
            reconnecting -> MatchOverlay(
                "RECONNECTING",
                "HAILING THE HARBOUR",
                "The match is still under way. Holding this seat until the harbour answers.",
                "BACK TO THE DOCKS",
                listOf(
                    "YOUR KOs" to snapshot.playerScore.toString(),
                    "SEAT" to (snapshot.localKartId + 1).toString(),
                    "TIME" to formatOverlayTime(snapshot.matchTimeSec),
                ),
                "A drop is a reconnect, not a forfeit, until the grace window closes.",
                onExitToMenu,
                onExitToMenu,
                Modifier.fillMaxSize(),
            )
            lostConnection != null -> MatchOverlay(
                "CONNECTION LOST",
                "ADRIFT",
                lostConnection.reason.replaceFirstChar { it.uppercase() } +
                    (if (canResume) ". Reconnect to take the helm again." else ". The match carried on without you."),
                if (canResume) "RECONNECT" else "BACK TO THE DOCKS",
                listOf(
                    "YOUR KOs" to snapshot.playerScore.toString(),
                    "SEAT" to (snapshot.localKartId + 1).toString(),
                    "TIME" to formatOverlayTime(snapshot.matchTimeSec),
                ),
                if (canResume) {
                    "Your hull is drifting under no power. Reconnect before the seat is given up."
                } else {
                    "Your hull stayed in the water under no power until the match ended."
                },
                {
                    if (canResume) {
                        online?.reconnect()
                    } else {
                        onExitToMenu()
                    }
                },
                onExitToMenu,
                Modifier.fillMaxSize(),
            )
            gameOver -> MatchResultsScreen(
                snapshot,
                isOnline,
                { rematch() },
                { if (adAfterResults) MatchAds.show(onExitToMenu) else onExitToMenu() },
                onContinueToLobby?.let { toLobby ->
                    { if (adAfterResults) MatchAds.show(toLobby) else toLobby() }
                },
                effectiveParty?.size ?: 0,
                onBackToParty,
            )
            // The party pause comes before the controls pages, so touch layout pages are not
            // reachable in party play.
            paused && effectiveParty != null -> MatchOverlay(
                "PARTY PAUSED",
                missingSeat?.let { "P${it + 1} LOST THEIR PAD" } ?: "CATCH YOUR BREATH",
                missingSeat?.let {
                    "Reconnect P${it + 1}'s controller, or press A on a spare one to take over their boat."
                } ?: "Any player's START pauses. Press A, or Resume, when the whole crew is ready.",
                "RESUME",
                listOf(
                    "LEADER" to (matchStandings(snapshot).firstOrNull()?.name ?: "\u2014"),
                    "TARGET" to "${snapshot.scoreToWin} KOs",
                    "TIME LEFT" to formatOverlayTime(snapshot.matchTimeRemainingSec),
                ),
                effectiveParty.seats
                    .mapIndexed { seat, player -> "P${seat + 1} ${player.name} \u00b7 ${player.controllerName}" }
                    .joinToString("\n"),
                { setPaused(false) },
                onExitToMenu,
                Modifier.fillMaxSize(),
                preferences.muted,
                { onPreferencesChange(preferences.copy(muted = !preferences.muted)) },
            )
            paused && controlsPage == MatchControlsPage.Layout -> TouchLayoutEditor(
                preferences.touchLayout,
                { layout, padLayout ->
                    onPreferencesChange(preferences.copy(touchLayout = layout, touchPadLayout = padLayout))
                    controlsPage = MatchControlsPage.Menu
                },
                { controlsPage = MatchControlsPage.Menu },
                RenderBackend.scene.touchLayoutInFrame,
                preferences.touchScheme,
                preferences.touchPadLayout,
            )
            paused && controlsPage == MatchControlsPage.Menu -> MatchControlsPanel(
                preferences.touchScheme,
                RenderBackend.scene.touchLayoutInFrame,
                isOnline,
                { scheme -> onPreferencesChange(preferences.copy(touchScheme = scheme)) },
                { controlsPage = MatchControlsPage.Layout },
                { controlsPage = MatchControlsPage.Closed },
                Modifier.fillMaxSize(),
            )
            paused -> {
                // Null when not in a match state; the room code then shows as empty.
                val roomCode = (netState as? NetState.InMatch)?.welcome?.roomCode
                MatchOverlay(
                    if (isOnline) "MATCH MENU" else "MATCH PAUSED",
                    if (isOnline) "STILL UNDER WAY" else "CATCH YOUR BREATH",
                    if (isOnline) {
                        "Room ${roomCode ?: ""} \u00b7 Share this code with friends. Online matches keep running."
                    } else {
                        "Engines idling. Resume when you are ready to rejoin the mayhem."
                    },
                    "RESUME",
                    if (isOnline) {
                        listOf(
                            "ROOM CODE" to (roomCode ?: ""),
                            "PING" to "${pingMs}ms",
                            "TIME LEFT" to formatOverlayTime(snapshot.matchTimeRemainingSec),
                        )
                    } else {
                        listOf(
                            "YOUR KOs" to snapshot.playerScore.toString(),
                            "TARGET" to snapshot.scoreToWin.toString(),
                            "TIME LEFT" to formatOverlayTime(snapshot.matchTimeRemainingSec),
                        )
                    },
                    if (displayedNetworkStats != null) {
                        val combat = displayedNetworkStats.combat
                        "Last gameplay: ${displayedNetworkStats.fps} FPS \u00b7 " +
                            "${displayedNetworkStats.updatesPerSecond} updates/s over " +
                            (if (displayedNetworkStats.fastLane) "UDP" else "TCP") + " \u00b7 " +
                            "${displayedNetworkStats.maxUpdateGapMs} ms update gap \u00b7 " +
                            "${displayedNetworkStats.correctionUnits} correction \u00b7 " +
                            (if (displayedNetworkStats.bufferDelayMs > 0) {
                                "${displayedNetworkStats.bufferDelayMs} ms display buffer\n"
                            } else {
                                "rivals live (+${displayedNetworkStats.remoteLeadMs} ms predicted)\n"
                            }) +
                            "Prepared / confirmed p95: fire ${combat.fireFeedbackP95Ms} / " +
                            "${combat.fireConfirmationP95Ms} ms \u00b7 pickup ${combat.pickupFeedbackP95Ms} / " +
                            "${combat.pickupConfirmationP95Ms} ms\n" +
                            "${combat.samples} samples \u00b7 ${combat.accepted} confirmed \u00b7 " +
                            "${combat.rejected} rejected \u00b7 ${combat.expired} expired"
                    } else if (showTouchControls()) {
                        "Drag the joystick to steer \u00b7 Collect ? crates \u00b7 Tap your item to fire"
                    } else {
                        "WASD steer \u00b7 Collect ? crates \u00b7 Space / click fires \u00b7 Esc pauses"
                    },
                    { setPaused(false) },
                    onExitToMenu,
                    Modifier.fillMaxSize(),
                    preferences.muted,
                    { onPreferencesChange(preferences.copy(muted = !preferences.muted)) },
                    if (showTouchControls()) {
                        { controlsPage = MatchControlsPage.Menu }
                    } else {
                        null
                    },
                )
            }
            else -> Unit
        }
    }
}

/**
 * False leaves the probe counters updated only behind this flag.
 */
private const val FRAME_PROBE = false
