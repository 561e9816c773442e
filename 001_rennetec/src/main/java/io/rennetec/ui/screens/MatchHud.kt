/*
 * Picks the in-match overlay from how many player karts the snapshot holds: two or more get the
 * split view with one pane per seat, and anything less gets the single view with pause and
 * optional touch controls.
 */
package io.rennetec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.rennetec.game.GameSnapshot
import io.rennetec.settings.PlayerPreferences
import io.rennetec.ui.components.GameHud
import io.rennetec.ui.components.SplitGameHud
import io.rennetec.ui.components.showTouchControls

/**
 * The in-match HUD drawn over the scene: [GameHud] for one view, or [SplitGameHud] when the
 * snapshot holds two or more local seats (a couch party, one pane each). With touch controls the
 * weapon disc sits on the fire control of the player's layout.
 */
@Composable
fun MatchHud(
    snapshot: GameSnapshot,
    preferences: PlayerPreferences,
    onPause: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every kart flagged as a player counts as a seat, so zero and one both fall to the single
    // view; two player karts are enough to split.
    val seats = snapshot.karts.count { it.isPlayer }
    if (seats >= 2) {
        SplitGameHud(snapshot, seats, modifier)
    } else {
        // takeIf yields null when showTouchControls() is false, so the single view then gets no
        // touch layout; the split view is never given onPause or a layout.
        GameHud(snapshot, onPause, modifier, preferences.touchLayout.takeIf { showTouchControls() })
    }
}
