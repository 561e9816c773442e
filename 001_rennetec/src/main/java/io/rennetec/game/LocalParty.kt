/*
 * Builds match settings and a padded per-slot name list from a local party's seats.
 */
package io.rennetec.game

import io.rennetec.settings.MatchConfig

data class LocalParty(val seats: List<LocalSeat>) {
    val size: Int get() = seats.size

    /**
     * Bots are capped at 8 minus the seat count before sanitizing, so 3 seats allow at most 5
     * bots.
     */
    fun matchConfig(base: MatchConfig): MatchConfig = base.copy(
        humanCount = size,
        botCount = base.botCount.coerceAtMost(8 - size),
        playerBoatId = seats.firstOrNull()?.boatId ?: base.playerBoatId,
        seatBoatIds = seats.map { it.boatId }
    ).sanitized()

    /**
     * Slots past the last seat get an empty name.
     */
    fun seatNames(total: Int): List<String> = List(total) { index ->
        seats.getOrNull(index)?.name.orEmpty()
    }
}
