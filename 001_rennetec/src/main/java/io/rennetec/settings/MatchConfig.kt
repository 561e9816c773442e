package io.rennetec.settings

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaRoster
import kotlin.math.abs

/**
 * Match settings. [sanitized] returns a copy with every value brought into
 * its allowed range.
 */
data class MatchConfig(
    val humanCount: Int = 1,
    val botCount: Int = 5,
    /** Allowed durations: 1, 2 or 3 minutes. */
    val matchDurationSec: Float = 180f,
    /** Score needed to win. */
    val scoreToWin: Int = 25,
    val playerBoatId: String = Boat.default.id,
    /** Boat id per seat; empty by default. */
    val seatBoatIds: List<String> = emptyList(),
    /** Selected arena id; empty by default. */
    val arenaId: String = "",
) {
    val playerBoat: Boat get() = Boat.fromId(playerBoatId)

    /**
     * Caps an unsanitized config at eight seats; after sanitized() the sum already fits.
     */
    val seatCount: Int get() = (humanCount + botCount).coerceAtMost(MAX_SEATS)

    fun sanitized(): MatchConfig {
        val humans = humanCount.coerceIn(1, MAX_SEATS)
        // Bots fill only the seats left by humans, so humans plus bots never exceed MAX_SEATS;
        // MAX_BOTS is not applied here.
        val bots = botCount.coerceIn(MIN_BOTS, MAX_SEATS - humans)
        return copy(
            humanCount = humans,
            botCount = bots,
            // Snap to the nearest allowed duration.
            matchDurationSec = allowedDurations.minByOrNull { abs(it - matchDurationSec) } ?: 180f,
            scoreToWin = scoreToWin.coerceAtLeast(1),
            playerBoatId = Boat.fromId(playerBoatId).id,
            seatBoatIds = seatBoatIds.map { Boat.fromId(it).id },
            arenaId = ArenaRoster.sanitizeId(arenaId),
        )
    }

    companion object {
        const val MIN_BOTS = 0
        const val MAX_BOTS = 7
        const val MAX_SEATS = 8
        val allowedDurations = listOf(60f, 120f, 180f)
        val default = MatchConfig()
    }
}
