package io.rennetec.progression

import io.rennetec.boats.Boat

/**
 * What a single completed match was worth, with enough detail to animate the climb and to say
 * plainly what (if anything) the player just unlocked.
 */
data class MatchAward(
    val xp: Long,
    val levelBefore: Int,
    val levelAfter: Int,
    val unlockedBoats: List<Boat>,
) {
    /**
     * Levels only rise with XP, so this is false when no level was gained.
     */
    val leveledUp: Boolean get() = levelAfter > levelBefore
}
