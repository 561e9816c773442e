package io.rennetec.game

import io.rennetec.boats.Boat

/** View of the world the renderer + HUD care about. */
data class GameSnapshot(
    val karts: List<Kart>,
    val projectiles: List<Projectile>,
    val pickups: List<Pickup>,
    val mines: List<Mine> = emptyList(),
    val obstacles: List<Obstacle>,
    val playerScore: Int,
    val playerKills: Int,
    val localKartId: Int = 0,
    val matchTimeSec: Float,
    val matchTimeRemainingSec: Float = GameConstants.MATCH_DURATION_SEC,
    val matchOver: Boolean = false,
    val winnerId: Int? = null,
    val scoreToWin: Int = GameConstants.SCORE_TO_WIN,
    val phase: MatchPhase = if (matchOver) MatchPhase.Finished else MatchPhase.Live,
    /** Seconds left on the opening countdown. */
    val openingCountdownSec: Float = 0f,
    /** Remaining sudden-death time. */
    val overtimeRemainingSec: Float = GameConstants.OVERTIME_DURATION_SEC,
    /** Feedback events committed by this simulation step. */
    val events: List<GameFeedbackEvent> = emptyList(),
    /** Settled simulation tick; not wall-clock time. */
    val simulationTick: Long = 0L,
    /** Render interpolation alpha toward the next visual state. */
    val interpolationAlpha: Float = 0f,
    /** Backend-provided presentation time, if any. */
    val presentationTimeSec: Float? = null,
    /** Boat of the local seat. */
    val playerBoatId: String = Boat.default.id,
    /** Boat selected by each seat; may be empty. */
    val seatBoatIds: List<String> = emptyList(),
    /** Roster labels by seat; may be empty. */
    val seatNames: List<String> = emptyList(),
) {
    /** Seat name in upper case, else "YOU" for the local kart, else a default racer name. */
    fun racerLabel(kartId: Int): String =
        seatNames.getOrNull(kartId)?.trim().orEmpty()
            .takeIf(String::isNotEmpty)
            ?.uppercase()
            ?: when {
                // The local seat gets "YOU" only when its roster name is missing or blank; a
                // non-blank seat name always wins, even for the local kart.
                kartId == localKartId -> "YOU"
                // Kart ids index straight into the default names, so id 2 takes the third entry;
                // negative ids or ids past the list fall through to "SKIPPER".
                kartId in DEFAULT_RACER_NAMES.indices -> DEFAULT_RACER_NAMES[kartId]
                else -> "SKIPPER"
            }
}
