package io.rennetec.ui.hud

import io.rennetec.game.Kart
import kotlin.math.ceil

// Pure helpers for the respawn countdown banner.
object RespawnBanner {

    // The seconds banner to show, or null when there is no pending respawn.
    // Derived from the sim's own respawnTimer.
    fun secondsRemaining(player: Kart?, matchOver: Boolean): Int? {
        // Only the local player's dead kart shows a countdown; a finished match hides it.
        if (matchOver || player == null) return null
        if (!player.isPlayer || player.alive) return null
        if (player.respawnTimer <= 0f) return null
        // Rounds up so 0.2s left still reads 1; the floor guards any value ceil leaves at 0.
        return ceil(player.respawnTimer).toInt().coerceAtLeast(1)
    }

    fun headline(seconds: Int): String = "RESPAWNING IN $seconds"

    // Fraction of the current second still remaining: 1f when the number
    // first shows, falling to 0f at the instant it flips.
    fun pulse01(player: Kart, seconds: Int): Float =
        (player.respawnTimer - (seconds - 1)).coerceIn(0f, 1f)
}
