/*
 * Private accessors read and write the values of Compose MutableState holders for the pause flag,
 * paused network stats, game-over flag, controls page and reported-finish flag. A further helper
 * routes leaving the results screen either through an ad step or straight to its continuation. The
 * state holders are passed in rather than owned here.
 */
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

/**
 * This reads through .value on every call, so a composable that calls it during composition is
 * recomposed after later writes.
 */
private fun readPaused(pausedDelegate: MutableState<Boolean>): Boolean = pausedDelegate.value

private fun writePaused(pausedDelegate: MutableState<Boolean>, paused: Boolean) {
    pausedDelegate.value = paused
}

/**
 * Null is a valid stored value here and is returned unchanged.
 */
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
 * When adAfterResults is true, then is handed to MatchAds.afterOnlineMatch instead of being
 * invoked here, so that call decides when it runs. Otherwise then runs at once, on the caller's
 * thread.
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
