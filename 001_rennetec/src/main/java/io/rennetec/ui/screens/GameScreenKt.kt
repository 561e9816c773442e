package io.rennetec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.rennetec.ads.MatchAds
import io.rennetec.audio.AudioDirector
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.game.LocalParty
import io.rennetec.game.PlayerInput
import io.rennetec.net.NetState
import io.rennetec.net.NetworkStats
import io.rennetec.net.OnlineSession
import io.rennetec.render.RenderBackend
import io.rennetec.settings.MatchConfig
import io.rennetec.ui.input.GamepadRumble

private fun readPaused(pausedDelegate: MutableState<Boolean>): Boolean = pausedDelegate.value

private fun writePaused(pausedDelegate: MutableState<Boolean>, paused: Boolean) {
    pausedDelegate.value = paused
}

private fun readPausedNetworkStats(pausedNetworkStatsDelegate: MutableState<NetworkStats?>): NetworkStats? =
    pausedNetworkStatsDelegate.value

private fun writePausedNetworkStats(pausedNetworkStatsDelegate: MutableState<NetworkStats?>, stats: NetworkStats?) {
    pausedNetworkStatsDelegate.value = stats
}

private fun readGameOver(gameOverDelegate: MutableState<Boolean>): Boolean = gameOverDelegate.value

private fun writeGameOver(gameOverDelegate: MutableState<Boolean>, gameOver: Boolean) {
    gameOverDelegate.value = gameOver
}

private fun readControlsPage(controlsPageDelegate: MutableState<MatchControlsPage>): MatchControlsPage =
    controlsPageDelegate.value

private fun writeControlsPage(controlsPageDelegate: MutableState<MatchControlsPage>, page: MatchControlsPage) {
    controlsPageDelegate.value = page
}

/**
 * With adAfterResults set, then runs from the ad callback, so the caller's next step waits until
 * MatchAds calls it back.
 */
private fun leaveResults(adAfterResults: Boolean, then: () -> Unit) {
    if (adAfterResults) {
        MatchAds.afterOnlineMatch(then)
    } else {
        then()
    }
}

private fun readReportedFinish(reportedFinishDelegate: MutableState<Boolean>): Boolean = reportedFinishDelegate.value

private fun writeReportedFinish(reportedFinishDelegate: MutableState<Boolean>, reportedFinish: Boolean) {
    reportedFinishDelegate.value = reportedFinish
}

/**
 * Resets the main controller and, when present, every seat controller.
 */
private fun resetInputs(input: InputController, seatInputs: List<InputController>?) {
    input.reset()
    seatInputs?.forEach(InputController::reset)
}

/**
 * Advances the match by one frame.
 *
 * While paused or after game over a local match stands still; online the session keeps
 * running and a paused player sends neutral input.
 */
private fun advanceGameFrame(
    presented: Boolean,
    isOnline: Boolean,
    frames: GameFrameCache,
    net: OnlineSession?,
    input: InputController,
    localParty: LocalParty?,
    partyInputs: List<InputController>?,
    engine: GameEngine,
    renderDriven: Boolean,
    audio: AudioDirector,
    gamepadRumbles: List<GamepadRumble>?,
    rumble: GamepadRumble,
    sceneVisible: Boolean,
    pausedDelegate: MutableState<Boolean>,
    gameOverDelegate: MutableState<Boolean>,
    reportedFinishDelegate: MutableState<Boolean>,
    snapshotDelegate: MutableState<GameSnapshot>,
    delta: Float,
): GameSnapshot {
    // Returning frames.latest keeps the last frame on screen without stepping the engine, so a
    // paused local match resumes exactly where it stopped.
    if (!presented || (!isOnline && (readPaused(pausedDelegate) || readGameOver(gameOverDelegate)))) return frames.latest
    val snap = if (net != null) {
        // A paused player sends neutral input; the online session itself keeps running.
        val playerInput = if (readPaused(pausedDelegate)) PlayerInput() else input.snapshot()
        // When the session yields no new frame, the previous snapshot is reused so callers never
        // see a gap.
        net.frame(delta, playerInput) ?: frames.latest
    } else if (localParty != null && partyInputs != null) {
        // Every seat's controller feeds one engine step, keyed by seat index.
        val inputs = HashMap<Int, PlayerInput>(partyInputs.size)
        partyInputs.forEachIndexed { seat, c -> inputs[seat] = c.snapshot() }
        engine.update(delta, inputs)
        // Seat names are sized to the kart count so names line up with karts by index.
        engine.snapshot().let { it.copy(playerNames = localParty.seatNames(it.karts.size)) }
    } else {
        engine.update(delta, input.snapshot())
        engine.snapshot()
    }
    // Inside an online room a stale non-over snapshot must not clear game over; the room's own
    // flow decides when the next match begins.
    if (readGameOver(gameOverDelegate) && !snap.matchOver &&
        net?.state?.value !is NetState.InRoom
    ) {
        // Outside an online room, a fresh match clears the game-over state.
        writeGameOver(gameOverDelegate, false)
        writeReportedFinish(reportedFinishDelegate, false)
        writePaused(pausedDelegate, false)
        // Inputs held across the old match would otherwise carry into the new one.
        resetInputs(input, partyInputs)
    }
    frames.latest = snap
    frames.uiElapsed += delta
    // The Compose HUD refreshes less often when the scene draws its own HUD.
    val hudInterval = if (RenderBackend.scene.drawsOwnHud) 0.25f else 1f / 15f
    val you = snap.karts.firstOrNull { it.isPlayer }
    val shown = readSnapshot(snapshotDelegate).karts.firstOrNull { it.isPlayer }
    val actionChanged = snap.phase != readSnapshot(snapshotDelegate).phase ||
        snap.playerScore != readSnapshot(snapshotDelegate).playerScore ||
        you?.health != shown?.health ||
        you?.heldPickup != shown?.heldPickup ||
        you?.heldAmmo != shown?.heldAmmo
    // Outside render-driven mode every frame is published; render-driven, the HUD state is
    // published at most every hudInterval seconds, e.g. 0.25 s is four updates a second, unless
    // phase, score, health, pickup, ammo or matchOver changed.
    if (!renderDriven || frames.uiElapsed >= hudInterval || actionChanged || snap.matchOver != readSnapshot(snapshotDelegate).matchOver) {
        writeSnapshot(snapshotDelegate, snap)
        frames.uiElapsed = 0f
    }
    audio.onSnapshot(snap)
    if (gamepadRumbles == null) {
        rumble.onSnapshot(snap, sceneVisible)
    } else {
        // Each seat's rumble gets a copy with localSeat set to its index, so it reacts to its own
        // kart.
        gamepadRumbles.forEachIndexed { seat, r -> r.onSnapshot(snap.copy(localSeat = seat), sceneVisible) }
    }
    // The final snapshot is always published, bypassing the HUD throttle, so results show the true
    // end state.
    if (snap.matchOver) {
        writeSnapshot(snapshotDelegate, snap)
        resetInputs(input, partyInputs)
        // Drops any half-made action so it cannot fire when play resumes.
        engine.cancelPlayerActionInput()
        writeGameOver(gameOverDelegate, true)
    }
    return snap
}

/**
 * Pauses or resumes the match. Pausing records the current network stats and drops all held
 * input; audio plays only while presented, unpaused and not over.
 */
private fun setPaused(
    net: OnlineSession?,
    engine: GameEngine,
    localParty: LocalParty?,
    audio: AudioDirector,
    presented: Boolean,
    pausedDelegate: MutableState<Boolean>,
    pausedNetworkStatsDelegate: MutableState<NetworkStats?>,
    input: InputController,
    localPartyInputs: List<InputController>?,
    gameOverDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    // Stats are captured only on the transition into pause, so repeated pause calls keep the first
    // reading.
    if (value && !readPaused(pausedDelegate)) writePausedNetworkStats(pausedNetworkStatsDelegate, net?.networkStats?.value)
    writePaused(pausedDelegate, value)
    if (value) {
        resetInputs(input, localPartyInputs)
        engine.cancelPlayerActionInput()
        // Each local seat's pending action is cancelled as well as the main player's.
        localParty?.seats?.indices?.forEach(engine::cancelPlayerActionInput)
    }
    // Computed after the pause write, so audio follows the new value in both directions.
    audio.setActive(!value && presented && !readGameOver(gameOverDelegate))
}

private fun rematch(
    isOnline: Boolean,
    net: OnlineSession?,
    engine: GameEngine,
    matchConfig: MatchConfig,
    snapshotDelegate: MutableState<GameSnapshot>,
    gameOverDelegate: MutableState<Boolean>,
    pausedDelegate: MutableState<Boolean>,
    reportedFinishDelegate: MutableState<Boolean>,
) {
    // Online rematches go through the session; local state is left for the session's next frames
    // to replace.
    if (isOnline) {
        net?.playAgain()
        return
    }
    // The snapshot is written straight away so the UI leaves the results screen without waiting a
    // frame.
    engine.resetMatch(matchConfig)
    writeSnapshot(snapshotDelegate, engine.snapshot())
    writeGameOver(gameOverDelegate, false)
    writePaused(pausedDelegate, false)
    writeReportedFinish(reportedFinishDelegate, false)
}

@Composable
private fun RowScope.soundToggleLabel(muted: Boolean) {
    Text(
        if (muted) "SOUND: OFF  ·  TAP TO UNMUTE" else "SOUND: ON  ·  TAP TO MUTE",
        fontWeight = FontWeight.Black,
        fontSize = 13.sp,
    )
}
