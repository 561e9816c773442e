/*
 * Runs one match on screen. GameScreen either builds a GameEngine or relays an OnlineSession,
 * steps it once per frame through advanceGameFrame, and publishes a throttled GameSnapshot to the
 * scene, the HUD and the overlays. Frames come from the renderer when RenderBackend.scene drives
 * the game loop, and otherwise from a Compose frame-clock loop. Gamepad loops poll the pads every
 * frame and feed InputControllers, either one shared controller or one per couch seat. The paused,
 * game-over, reconnecting and lost-connection states decide which overlay covers the scene and
 * whether the engine stands still. The rest of the file holds the overlay and controls-panel
 * layouts and two touch controls, a virtual stick and a hold button.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.ads.MatchAds
import io.rennetec.audio.AudioDirector
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.game.LocalController
import io.rennetec.game.LocalParty
import io.rennetec.game.PlayerInput
import io.rennetec.game.matchStandings
import io.rennetec.net.LocalPads
import io.rennetec.net.NetState
import io.rennetec.net.NetworkStats
import io.rennetec.net.OnlineSession
import io.rennetec.progression.PlayerProgress
import io.rennetec.render.RenderBackend
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.settings.TouchScheme
import io.rennetec.social.reportMatchFinished
import io.rennetec.ui.components.Badge
import io.rennetec.ui.components.HarborBackdrop
import io.rennetec.ui.components.MatchSystemBars
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.TouchLayoutEditor
import io.rennetec.ui.components.compactMenuLayout
import io.rennetec.ui.components.harborPanel
import io.rennetec.ui.components.showTouchControls
import io.rennetec.ui.input.GamepadRumble
import io.rennetec.ui.input.PlatformGamepad
import io.rennetec.ui.input.applyPreferences
import io.rennetec.ui.input.platformGameControls
import io.rennetec.ui.theme.TurboColors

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
    // A party is used only offline and only with at least two seats; a one-seat party or any
    // online match falls back to the single shared input path.
    val effectiveParty = localParty?.takeIf { online == null && it.size >= 2 }
    // Keyed on both config and session id, so a new session id builds a fresh engine even with an
    // unchanged config, and the LaunchedEffect(engine) below then resets the screen state.
    val engine = remember(matchConfig, matchSessionId) { GameEngine().apply { resetMatch(matchConfig) } }
    val input = remember { InputController() }
    val audio = remember { AudioDirector() }
    // Single-player rumble; party matches use seatRumbles instead.
    val rumble = remember { GamepadRumble() }

    // Keyboard seats share [input]; every pad seat gets its own controller.
    val seatControllers = remember(effectiveParty) {
        effectiveParty?.seats?.map { seat ->
            if (seat.controller == LocalController.Keyboard) input else InputController()
        }
    }
    // Pad id bound to each seat; null for keyboard seats.
    val seatPads = remember(effectiveParty) {
        // A state list, so a spare pad taking over a seat is a plain index write that the pad loop
        // and the rumble emitters see on their next read.
        mutableStateListOf<String?>().apply {
            effectiveParty?.seats?.forEach { seat ->
                add((seat.controller as? LocalController.Pad)?.padId)
            }
        }
    }
    // Each emitter looks up seatPads when it fires rather than when it is built, so after a
    // takeover the rumble goes to the new pad. An empty slot (keyboard seat) emits nothing.
    val seatRumbles = remember(effectiveParty) {
        effectiveParty?.seats?.indices?.map { seat ->
            GamepadRumble(emit = { durationMs, strength ->
                seatPads.getOrNull(seat)?.let { padId -> LocalPads.rumble(padId, durationMs, strength) }
            })
        }
    }
    // One viewer per seat index for split-screen, for example [0, 1, 2] for three seats; empty
    // outside a party.
    val splitViewers = remember(effectiveParty) { effectiveParty?.seats?.indices?.toList() ?: emptyList() }
    // Seat whose pad is no longer connected.
    var missingSeat by remember(effectiveParty) { mutableStateOf<Int?>(null) }
    // UI-facing snapshot read by the scene, HUD and overlays. It is not keyed on the engine, which
    // is why the engine effect below reassigns it.
    var snapshot by remember { mutableStateOf(engine.snapshot()) }
    // Per-frame store for the newest snapshot and the time since the HUD snapshot was last
    // published; keyed on the engine so a new match starts with fresh values.
    val gameFrames = remember(engine) { GameFrameCache(engine.snapshot()) }
    val drivesLoop = RenderBackend.scene.drivesGameLoop
    var paused by remember { mutableStateOf(false) }
    // Network stats frozen at the moment of pausing.
    var pausedNetworkStats by remember { mutableStateOf<NetworkStats?>(null) }
    var gameOver by remember { mutableStateOf(false) }
    var controlsPage by remember { mutableStateOf(MatchControlsPage.Closed) }
    LaunchedEffect(paused) { if (!paused) controlsPage = MatchControlsPage.Closed }
    val netState = online?.state?.collectAsState()?.value
    val pingMs = online?.roundTripMs?.collectAsState()?.value ?: 0L
    val networkStats = online?.networkStats?.collectAsState()?.value
    // While paused the overlay shows the stats frozen by setPaused, falling back to the live flow
    // if nothing was captured.
    val displayedNetworkStats = if (paused) (pausedNetworkStats ?: networkStats) else networkStats
    val reconnecting = online?.reconnecting?.collectAsState()?.value ?: false
    val canResume = online?.canResume ?: false
    // Only a non-graceful disconnect counts as lost; a graceful one is handled by the lobby effect
    // below.
    val lostConnection = (netState as? NetState.Disconnected)?.takeIf { !it.graceful }
    // The scene window covers Compose, so it steps aside for the reconnect and lost-connection overlays.
    val sceneVisible = presented && !paused && !gameOver && !reconnecting && lostConnection == null
    // When true the renderer drives the game loop instead of the Compose frame clock.
    val renderLoopAlive = drivesLoop && (sceneVisible || RenderBackend.scene.drivesGameLoopWhenHidden)
    val keyboardFocus = remember { FocusRequester() }
    // A match the server ends on purpose (the LAN host left) goes back to the lobby, which shows why.
    LaunchedEffect(netState) {
        // Skipped once gameOver is set, so a session closing after the results screen is up does
        // not yank the player out of it.
        if (presented && !gameOver && (netState as? NetState.Disconnected)?.graceful == true) onContinueToLobby?.invoke()
    }
    // Ads follow results only in online matches that are not LAN matches.
    val adAfterResults = online != null && !online.lan

    LaunchedEffect(adAfterResults, matchSessionId, gameOver) {
        // Re-keyed on session and game-over so the ad is prepared again for each new match and
        // after each finish.
        if (adAfterResults) MatchAds.prepare()
    }
    MatchSystemBars(presented)

    // Guards the finish effect so one finish reports and awards only once; keyed on the engine so
    // a new engine re-arms it.
    var reportedFinish by remember(engine) { mutableStateOf(false) }

    /**
     * Advances the match by one frame.
     *
     * While paused or after game over a local match stands still; online the session keeps
     * running and a paused player sends neutral input.
     */
    fun advanceGameFrame(delta: Float): GameSnapshot {
        // Returning gameFrames.latest keeps the last frame on screen without stepping the engine,
        // so a paused local match resumes exactly where it stopped.
        if (!presented || (!isOnline && (paused || gameOver))) return gameFrames.latest
        val snap = if (online != null) {
            // A paused player sends neutral input; the online session itself keeps running.
            val playerInput = if (paused) PlayerInput() else input.snapshot()
            // When the session yields no frame, the last stored frame is reused so callers always
            // receive a snapshot.
            online.frame(delta, playerInput) ?: gameFrames.latest
        } else if (effectiveParty != null && seatControllers != null) {
            // Every seat's controller feeds one engine step, keyed by seat index.
            val inputs = HashMap<Int, PlayerInput>(seatControllers.size)
            seatControllers.forEachIndexed { seat, c -> inputs[seat] = c.snapshot() }
            engine.update(delta, inputs)
            // The engine snapshot gets seat names for as many karts as it holds.
            engine.snapshot().let { it.copy(seatNames = effectiveParty.seatNames(it.karts.size)) }
        } else {
            engine.update(delta, input.snapshot())
            engine.snapshot()
        }
        if (gameOver && !snap.matchOver && online?.state?.value !is NetState.InRoom) {
            // Outside an online room, a fresh match clears the game-over state.
            gameOver = false
            reportedFinish = false
            paused = false
            // Controllers are cleared so keys or sticks held across the old match's end do not
            // carry into the new one.
            resetInputs(input, seatControllers)
        }
        gameFrames.latest = snap
        gameFrames.uiElapsed += delta
        // The Compose HUD refreshes less often when the scene draws its own HUD.
        val hudInterval = if (RenderBackend.scene.drawsOwnHud) 0.25f else 1f / 15f
        val you = snap.karts.firstOrNull { it.isPlayer }
        val shown = snapshot.karts.firstOrNull { it.isPlayer }
        // These fields change what the HUD must show right away, so any change bypasses the
        // refresh interval below.
        val actionChanged = snap.phase != snapshot.phase ||
            snap.playerScore != snapshot.playerScore ||
            you?.health != shown?.health ||
            you?.heldPickup != shown?.heldPickup ||
            you?.heldAmmo != shown?.heldAmmo
        // With a Compose-driven loop every frame is published. With a renderer-driven loop,
        // publishing waits for the interval, e.g. 0.25 s is about 15 frames at 60 fps and 1/15 s
        // about 4, unless an action field or the match-over flag changed.
        if (!renderLoopAlive || gameFrames.uiElapsed >= hudInterval || actionChanged || snap.matchOver != snapshot.matchOver) {
            snapshot = snap
            gameFrames.uiElapsed = 0f
        }
        audio.onSnapshot(snap)
        // seatRumbles is null outside a party, so exactly one of the two rumble paths runs each
        // frame.
        if (seatRumbles == null) {
            rumble.onSnapshot(snap, sceneVisible)
        } else {
            // Each seat's rumble gets a copy with localKartId set to its index, so it reacts to
            // its own kart.
            seatRumbles.forEachIndexed { seat, r -> r.onSnapshot(snap.copy(localKartId = seat), sceneVisible) }
        }
        // The final frame is always published, whatever the throttle did, so the results screen
        // reads the finished snapshot; this also sets gameOver, which freezes a local match on the
        // next call.
        if (snap.matchOver) {
            snapshot = snap
            resetInputs(input, seatControllers)
            engine.cancelPlayerActionInput()
            gameOver = true
        }
        return snap
    }

    /**
     * Pauses or resumes the match. Pausing records the current network stats and drops all held
     * input; audio plays only while presented, unpaused and not over.
     */
    fun setPaused(value: Boolean) {
        // Captured only on the change from running to paused, so repeated pause calls keep the
        // first frozen reading.
        if (value && !paused) pausedNetworkStats = online?.networkStats?.value
        paused = value
        if (value) {
            resetInputs(input, seatControllers)
            engine.cancelPlayerActionInput()
            // Each seat index gets its own cancel as well, so no seat keeps a pending action
            // through the pause.
            effectiveParty?.seats?.indices?.forEach(engine::cancelPlayerActionInput)
        }
        // Audio comes back only when resuming into a presented match that is not over.
        audio.setActive(!value && presented && !gameOver)
    }

    // Online, the session handles the rematch. Offline the same engine is reset in place, so the
    // engine-keyed effects do not rerun and the flags are cleared here by hand.
    fun rematch() {
        if (isOnline) {
            online?.playAgain()
            return
        }
        engine.resetMatch(matchConfig)
        snapshot = engine.snapshot()
        gameOver = false
        paused = false
        reportedFinish = false
    }

    // A new engine starts from a clean state.
    LaunchedEffect(engine) {
        // Runs on first composition and whenever the remembered engine is replaced, clearing every
        // flag and device state the previous match may have left.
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
        // Leaving the game-over state clears the previous award.
        if (!gameOver) PlayerProgress.clearAward()
        if (gameOver && !reportedFinish) {
            reportedFinish = true
            // A win needs a winner id that matches the local player's kart; a match with no winner
            // counts as a loss.
            val playerWon = snapshot.winnerId != null &&
                snapshot.karts.firstOrNull { it.isPlayer }?.id == snapshot.winnerId
            // Couch-party matches skip the finish report; progress is still awarded below.
            if (effectiveParty == null) {
                reportMatchFinished(snapshot.playerScore, playerWon)
            }
            // Progress goes to the first standing marked local; if none is local, nothing is
            // awarded.
            snapshot.matchStandings().firstOrNull { it.isLocal }?.let { you ->
                PlayerProgress.awardMatch(you.score, you.rank, snapshot.matchTimeSec)
            }
        }
    }
    LaunchedEffect(preferences) {
        // Re-applied whenever preferences change so pad settings follow edits made from the pause
        // menu.
        PlatformGamepad.applyPreferences(preferences)
    }
    // Back in the room while online: the match is over.
    LaunchedEffect(netState is NetState.InRoom) {
        // Guarded on gameOver so the switch to game-over happens once per room return.
        if (isOnline && netState is NetState.InRoom && !gameOver) {
            input.reset()
            engine.cancelPlayerActionInput()
            gameOver = true
        }
    }
    // Keyed on the inputs that feed sceneVisible, so audio follows the scene being shown or
    // hidden.
    LaunchedEffect(presented, paused, gameOver, preferences.sfxEnabled, preferences.muted) {
        audio.setMuted(preferences.muted)
        audio.setSfxEnabled(preferences.sfxEnabled)
        audio.setActive(sceneVisible)
        if (sceneVisible) audio.prepare()
    }

    // Frame-clock loop, used only when the renderer does not drive the game. Any change to these
    // keys cancels the loop and starts a fresh one, which also resets lastFrameMs.
    LaunchedEffect(engine, paused, gameOver, isOnline, presented, renderLoopAlive) {
        if (renderLoopAlive) return@LaunchedEffect
        // Online the loop keeps running while paused or over, because the session must keep
        // advancing.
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
                // The first frame only records its time. E.g. frames at 1000 ms and 1016 ms give
                // dt 0.016 s; a backwards clock is clamped to dt 0.
                if (lastFrameMs != 0L) {
                    val dt = ((frameMs - lastFrameMs).coerceAtLeast(0L)) / 1000f
                    if (FRAME_PROBE) fpWorstMs = maxOf(fpWorstMs, frameMs - lastFrameMs)
                    advanceGameFrame(dt)
                }
                lastFrameMs = frameMs
            }
        }
    }
    LaunchedEffect(sceneVisible) {
        // Focus is requested each time the scene becomes visible, so keyboard input reaches
        // platformGameControls after an overlay closes.
        if (sceneVisible) keyboardFocus.requestFocus()
    }
    DisposableEffect(Unit) {
        // Leaving the screen silences audio, stops rumble, releases held input and re-applies pad
        // preferences.
        onDispose {
            audio.setActive(false)
            rumble.reset()
            resetInputs(input, seatControllers)
            engine.cancelPlayerActionInput()
            PlatformGamepad.applyPreferences(preferences)
        }
    }
    // Party pads: per-seat input, pad loss and seat takeover.
    LaunchedEffect(presented, effectiveParty) {
        if (!presented || effectiveParty == null || seatControllers == null) return@LaunchedEffect
        // Last seen button state per pad id; a missing entry counts as held, so a button already
        // down when a pad first appears does not register as a press.
        val pauseDown = HashMap<String, Boolean>()
        val confirmDown = HashMap<String, Boolean>()
        while (true) {
            withFrameMillis {
                val pads = LocalPads.pollAll()
                val connected = pads.mapTo(HashSet()) { it.id }
                // When a phone host is present it is told, every frame, which pad id sits in which
                // seat and under which name.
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
                        // A seat whose pad is absent, or any seat while paused or after game over,
                        // gets zero steer, zero throttle and no action, so nothing stays held.
                        if (pad != null && !paused && !gameOver) {
                            seatControllers[seat].applyGamepad(pad.steer, pad.throttle, pad.action || pad.jump)
                        } else {
                            seatControllers[seat].applyGamepad(0f, 0f, false)
                        }
                    }
                }
                // First seat whose pad id is not among the connected pads, or null. E.g. seatPads
                // [a, null, c] with only a connected gives 2.
                val orphan = seatPads.indexOfFirst { it != null && it !in connected }.takeIf { it >= 0 }
                // Pauses only when a seat first goes missing; if the players resume while the seat
                // is still missing, this does not pause again.
                if (orphan != null && missingSeat == null && !paused && !gameOver) setPaused(true)
                missingSeat = orphan
                for (reading in pads) {
                    val pad = reading.state
                    val pausePressed = pad.pause && !(pauseDown[reading.id] ?: true)
                    val confirmPressed = pad.confirm && !(confirmDown[reading.id] ?: true)
                    pauseDown[reading.id] = pad.pause
                    confirmDown[reading.id] = pad.confirm
                    // Pads already seated control pause, resume and rematch and never reach the
                    // takeover line.
                    if (reading.id in seatPads) {
                        // Pause toggles on a fresh press but is ignored on the results screen.
                        if (pausePressed && !gameOver) setPaused(!paused)
                        if (confirmPressed) {
                            if (gameOver) {
                                rematch()
                                // After a rematch the resume check is skipped for this pad.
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
        // Runs only without a party; party matches use the per-seat loop above.
        if (!presented || effectiveParty != null) return@LaunchedEffect
        // Starting as held stops a button already down on entry from pausing or resuming at once.
        var pauseWasDown = true
        var confirmWasDown = true
        while (true) {
            withFrameMillis {
                val pad = PlatformGamepad.poll()
                if (pad != null) {
                    if (!paused && !gameOver) {
                        // While paused or over the pad's steering is not applied; setPaused has
                        // already reset the controller.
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
                    // With no pad the flags drop to false, so a button held when a pad reappears
                    // counts as a fresh press.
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
                    // Keyboard and pointer controls apply only while presented. The first callback
                    // leaves after results, through the ad when one is due, or toggles pause
                    // otherwise; the second cancels the player's action input.
                    Modifier.platformGameControls(
                        input,
                        keyboardFocus,
                        {
                            if (gameOver) {
                                if (adAfterResults) MatchAds.afterOnlineMatch(onExitToMenu) else onExitToMenu()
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
        // The scene stays composed when hidden, shrunk to 1 dp, rather than leaving composition.
        // It receives advanceGameFrame as its frame callback only when the renderer drives the
        // loop.
        RenderBackend.scene.Scene(
            snapshot,
            if (sceneVisible) Modifier.fillMaxSize() else Modifier.size(1.dp),
            input,
            { setPaused(true) },
            sceneVisible,
            if (renderLoopAlive && presented) ::advanceGameFrame else null,
            splitViewers,
        )
        // The Compose HUD is passed as content; whether and how HudLayer shows it depends on the
        // scene backend.
        RenderBackend.scene.HudLayer(sceneVisible, input) {
            MatchHud(
                snapshot = snapshot,
                preferences = preferences,
                onPause = { setPaused(true) },
                modifier = Modifier.matchParentSize(),
            )
        }
        when {
            // Branch order sets priority: reconnecting covers a lost connection, which covers
            // results, which cover the party pause, which covers the controls pages and the plain
            // pause menu.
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
                    // The primary button reconnects when the session allows it, otherwise it
                    // leaves like the exit button.
                    if (canResume) {
                        online?.reconnect()
                    } else {
                        onExitToMenu()
                    }
                },
                onExitToMenu,
                Modifier.fillMaxSize(),
            )
            // Results get both exit paths wrapped through the ad when one is due; the lobby action
            // is offered only when the caller supplied one.
            gameOver -> MatchResultsScreen(
                snapshot,
                isOnline,
                { rematch() },
                { if (adAfterResults) MatchAds.afterOnlineMatch(onExitToMenu) else onExitToMenu() },
                onContinueToLobby?.let { toLobby ->
                    { if (adAfterResults) MatchAds.afterOnlineMatch(toLobby) else toLobby() }
                },
                effectiveParty?.size ?: 0,
                onBackToParty,
            )
            // Ordered before the controls pages, so a paused party always sees this overlay rather
            // than the touch-controls menu.
            paused && effectiveParty != null -> MatchOverlay(
                "PARTY PAUSED",
                missingSeat?.let { "P${it + 1} LOST THEIR PAD" } ?: "CATCH YOUR BREATH",
                missingSeat?.let {
                    "Reconnect P${it + 1}'s controller, or press A on a spare one to take over their boat."
                } ?: "Any player's START pauses. Press A, or Resume, when the whole crew is ready.",
                "RESUME",
                listOf(
                    "LEADER" to (snapshot.matchStandings().firstOrNull()?.name ?: "\u2014"),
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
            // Saving writes both layouts into preferences and returns to the controls menu;
            // cancelling only returns.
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
            // Picking a scheme saves its id; customize opens the layout editor and back closes the
            // controls pages.
            paused && controlsPage == MatchControlsPage.Menu -> MatchControlsPanel(
                preferences.touchScheme,
                RenderBackend.scene.touchLayoutInFrame,
                isOnline,
                { scheme -> onPreferencesChange(preferences.copy(touchSchemeId = scheme.id)) },
                { controlsPage = MatchControlsPage.Layout },
                { controlsPage = MatchControlsPage.Closed },
                Modifier.fillMaxSize(),
            )
            paused -> {
                // The room code is read only from an in-match state; in any other state the code
                // shows as empty.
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
 * Switch for the timing counters in the frame-clock loop.
 */
private const val FRAME_PROBE = false

/**
 * Clears the shared controller and, in a party, every seat controller; keyboard seats share the
 * first, so it may be reset twice.
 */
private fun resetInputs(input: InputController, seatInputs: List<InputController>?) {
    input.reset()
    seatInputs?.forEach(InputController::reset)
}

/** Which of the in-match controls pages is open over the pause menu. */
enum class MatchControlsPage { Closed, Menu, Layout }

/** Match clock as m:ss; fractions are dropped and negatives read 0:00. */
fun formatOverlayTime(seconds: Float): String {
    // E.g. 125.7 s truncates to 125 and reads "2:05"; -3 s reads "0:00".
    val sec = seconds.toInt().coerceAtLeast(0)
    return "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
}

/** Full-screen match overlay (pause, party pause, reconnecting, connection lost) on the harbour backdrop. */
@Composable
fun MatchOverlay(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    muted: Boolean? = null,
    onToggleMute: () -> Unit = {},
    onControls: (() -> Unit)? = null,
) {
    // The mute button appears only when muted is given, the controls button only when onControls
    // is given.
    HarborBackdrop(modifier) {
        MatchOverlayBody(eyebrow, title, message, primaryLabel, stats, hint, onPrimary, onExit, muted, onToggleMute, onControls)
    }
}

@Composable
private fun BoxScope.MatchOverlayBody(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    muted: Boolean?,
    onToggleMute: () -> Unit,
    onControls: (() -> Unit)?
) {
    // Insets are applied before measuring, so the layout choice below sees only the drawable area.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center
    ) {
        // Called on the BoxWithConstraints scope, so the content can read the inset-reduced
        // maxWidth and maxHeight when choosing its layout.
        MatchOverlayContent(
            eyebrow = eyebrow,
            title = title,
            message = message,
            primaryLabel = primaryLabel,
            stats = stats,
            hint = hint,
            onPrimary = onPrimary,
            onExit = onExit,
            muted = muted,
            onToggleMute = onToggleMute,
            onControls = onControls
        )
    }
}

// Content of the match overlay: the compact layout on small screens, otherwise a
// scrollable panel with the match stats, the hint and the action buttons.
// The mute button is shown only when a mute state is given, the controls button
// only when a controls callback is given.
@Composable
private fun BoxWithConstraintsScope.MatchOverlayContent(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    muted: Boolean?,
    onToggleMute: () -> Unit,
    onControls: (() -> Unit)?
) {
    // The compact choice uses the inset-reduced bounds as raw dp values.
    if (compactMenuLayout(maxWidth.value, maxHeight.value)) {
        CompactMatchOverlay(
            eyebrow = eyebrow,
            title = title,
            message = message,
            primaryLabel = primaryLabel,
            stats = stats,
            hint = hint,
            onPrimary = onPrimary,
            onExit = onExit,
            muted = muted,
            onToggleMute = onToggleMute,
            onControls = onControls
        )
        return
    }
    // Padding outside the panel keeps it off the screen edge, the width cap stops it stretching on
    // tablets, and scrolling keeps the buttons reachable on short screens.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .widthIn(max = 490.dp)
            .fillMaxWidth()
            .harborPanel()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Badge(eyebrow, color = TurboColors.HotRed)
        Text(
            title,
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 29.sp
        )
        Text(
            message,
            modifier = Modifier.padding(top = 9.dp),
            color = TurboColors.Mist,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 17.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each stat takes an equal share of the row, so three stats get a third each, whatever
            // their text length.
            stats.forEach { (label, value) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(MenuNavyLip, RoundedCornerShape(12.dp))
                        .border(1.dp, TurboColors.ElectricBlue.copy(alpha = 0.58f), RoundedCornerShape(12.dp))
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(value, color = TurboColors.Sun, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text(label, color = TurboColors.Mist, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(
            hint,
            modifier = Modifier.padding(top = 11.dp),
            color = TurboColors.IceBlue,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        PrimaryArcadeButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
        // Border turns red while muted.
        muted?.let { isMuted ->
            Button(
                onToggleMute,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TurboColors.Navy,
                    contentColor = Color.White
                ),
                border = BorderStroke(
                    1.dp,
                    if (isMuted) TurboColors.HotRed else TurboColors.IceBlue.copy(alpha = 0.50f)
                )
            ) {
                MatchOverlayMuteContent(isMuted)
            }
        }
        onControls?.let { openControls ->
            Button(
                openControls,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TurboColors.Navy,
                    contentColor = Color.White
                ),
                border = BorderStroke(1.dp, TurboColors.IceBlue.copy(alpha = 0.50f))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Tune, null, Modifier.size(18.dp), tint = TurboColors.IceBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Controls", fontWeight = FontWeight.Black)
                }
            }
        }
        // The exit button is always shown, below the optional buttons.
        Button(
            onExit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 9.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = TurboColors.Navy,
                contentColor = Color.White
            ),
            border = BorderStroke(1.dp, TurboColors.IceBlue.copy(alpha = 0.50f))
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ArrowBack, null, Modifier.size(18.dp), tint = TurboColors.IceBlue)
                Spacer(Modifier.width(8.dp))
                Text("Exit Match", fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun RowScope.MatchOverlayMuteContent(muted: Boolean) {
    // The label names the current state and what tapping does.
    Text(
        if (muted) "SOUND: OFF  ·  TAP TO UNMUTE" else "SOUND: ON  ·  TAP TO MUTE",
        fontWeight = FontWeight.Black,
        fontSize = 13.sp,
    )
}

@Composable
private fun CompactMatchOverlay(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    muted: Boolean?,
    onToggleMute: () -> Unit,
    onControls: (() -> Unit)?,
) {
    // Two columns side by side, text and stats on the left, buttons and hint on the right, in a
    // 1.15 to 1 width ratio.
    Row(
        modifier = Modifier
            .padding(12.dp)
            .widthIn(max = 760.dp)
            .fillMaxWidth()
            .wrapContentHeight()
            .harborPanel()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each column scrolls by itself, so a long message does not push the buttons off a short
        // screen.
        Column(
            modifier = Modifier.weight(1.15f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Badge(eyebrow, color = TurboColors.HotRed)
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, lineHeight = 26.sp)
            Text(message, color = TurboColors.Mist, fontSize = 13.sp, lineHeight = 17.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                stats.forEach { (label, value) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(MenuNavyLip, RoundedCornerShape(10.dp))
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(value, color = TurboColors.Sun, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        Text(label, color = Color.White, fontSize = 10.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
            }
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PrimaryArcadeButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
            // Shown only when a mute state was given, labelled with the current state.
            muted?.let {
                Button(
                    onClick = onToggleMute,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.Navy, contentColor = Color.White)
                ) { Text(if (it) "🔇 MUTED" else "🔊 SOUND ON") }
            }
            onControls?.let {
                Button(
                    onClick = it,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.Navy, contentColor = Color.White)
                ) { Text("CONTROLS") }
            }
            Button(onExit,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.Navy, contentColor = Color.White)) { Text("EXIT") }
            Text(hint, color = Color.White, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Pause-menu page for touch controls. The scheme tiles show only when schemes is true; GameScreen
 * passes the scene's touchLayoutInFrame flag there. The layout button and back button are always
 * shown.
 */
@Composable
private fun MatchControlsPanel(
    scheme: TouchScheme,
    schemes: Boolean,
    online: Boolean,
    onScheme: (TouchScheme) -> Unit,
    onCustomize: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    HarborBackdrop(modifier) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .padding(12.dp)
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .harborPanel()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Badge("CONTROLS")
                Text("TOUCH CONTROLS", fontSize = 22.sp, color = Color.White, fontWeight = FontWeight.Black)
                Text(
                    if (online) "The match keeps running while you are here. Changes apply as soon as you go back in."
                    else "Changes apply as soon as you resume.",
                    fontSize = 12.sp,
                    color = TurboColors.Mist,
                    lineHeight = 16.sp,
                )
                if (schemes) {
                    // One tile per scheme, showing its label and summary.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping a tile reports that scheme; the one equal to the current scheme
                        // is highlighted. Intrinsic min height on the row lets every tile fill the
                        // tallest one's height.
                        TouchScheme.entries.forEach { option ->
                            val active = option == scheme
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (active) MenuYellow else MenuNavyLip)
                                    .clickable { onScheme(option) }
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    option.label,
                                    color = if (active) MenuInk else Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    option.summary,
                                    color = if (active) MenuInk.copy(alpha = 0.75f) else TurboColors.Mist,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 13.sp,
                                )
                            }
                        }
                    }
                }
                PrimaryArcadeButton("CUSTOMIZE LAYOUT", onCustomize, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.Navy, contentColor = Color.White),
                    border = BorderStroke(1.dp, TurboColors.IceBlue.copy(alpha = 0.50f)),
                ) { Text("BACK TO THE RACE") }
            }
        }
    }
}

/**
 * On-screen stick. The gesture loop tracks the first pointer, clamps the knob to 70% of the
 * half-width and reports the offset divided by that radius, so each axis lies in -1..1 and y grows
 * downward. E.g. a 300 px box gives radius 105 px; a touch 200 px right of centre clamps to 105 px
 * and reports (1, 0).
 */
@Composable
internal fun VirtualStick(
    isLeft: Boolean,
    onInput: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    var knobX by remember { mutableFloatStateOf(0f) }
    var knobY by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .size(140.dp)
            .clip(CircleShape)
            .background(TurboColors.Navy.copy(alpha = 0.28f))
            .border(2.dp, Color.White.copy(alpha = 0.14f), CircleShape)
            .pointerInput(isLeft) {
                awaitEachGesture {
                    while (true) {
                        val event = awaitPointerEvent()
                        // An event with no changes ends the gesture as well.
                        val p = event.changes.firstOrNull() ?: break
                        // Lifting recentres the knob and reports a neutral stick before ending the
                        // gesture.
                        if (!p.pressed) {
                            knobX = 0f; knobY = 0f
                            onInput(0f, 0f)
                            break
                        }
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val offsetFromCenter = p.position - center
                        val distance = offsetFromCenter.getDistance()
                        val radius = (size.width / 2f) * 0.7f
                        
                        val clamped = if (distance > radius) {
                            // Scaling keeps the direction and cuts the length to the radius, so
                            // diagonals stay inside the circle too.
                            offsetFromCenter * (radius / distance)
                        } else {
                            offsetFromCenter
                        }
                        
                        knobX = clamped.x
                        knobY = clamped.y
                        
                        // Normalize for input: -1.0 to 1.0
                        onInput(knobX / radius, knobY / radius)
                        // Consuming keeps parent gesture handlers from reacting to the same drag.
                        p.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .offset { IntOffset(knobX.toInt(), knobY.toInt()) }
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(TurboColors.Mist, TurboColors.IceBlue, TurboColors.Navy)))
        )
    }
}

/**
 * Hold button: onPress fires on first touch and onRelease once the gesture ends, so callers can
 * hold an action for as long as the finger stays down.
 */
@Composable
internal fun TouchActionButton(
    label: String,
    modifier: Modifier = Modifier,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    var pressed by remember { mutableStateOf(false) }
    val bg = if (pressed) TurboColors.IceBlue.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.22f)
    // The large corner radius rounds the ends fully into a pill at any size.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(2.dp, TurboColors.IceBlue.copy(alpha = 0.75f), RoundedCornerShape(999.dp))
            .pointerInput(label) {
                awaitEachGesture {
                    awaitFirstDown()
                    pressed = true
                    onPress()
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // The press ends only when every pointer is up, so a second finger
                            // landing keeps it held.
                            if (event.changes.all { !it.pressed }) break
                            event.changes.forEach { it.consume() }
                        }
                    } finally {
                        pressed = false
                        onRelease()
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = TurboColors.Cloud, fontWeight = FontWeight.Black, fontSize = 12.sp)
    }
}
