package io.rennetec.progression

import io.rennetec.boats.Boat

/** Pure level math: the XP curve, match awards and level-gated boat unlocks. */
object Leveling {
    const val MAX_LEVEL = 99

    /** Matches shorter than this award no XP. */
    const val MIN_MATCH_SECONDS = 30f
    const val FINISH_XP = 25L
    const val XP_PER_KO = 10L

    /** Only this many knockouts per match pay XP. */
    const val MAX_PAID_KOS = 20

    /**
     * Total XP needed to reach `level`: the sum of [xpToAdvance] over every level below it,
     * with `level` clamped to 1..[MAX_LEVEL].
     */
    fun xpAtLevelStart(level: Int): Long {
        var total = 0L
        val target = level.coerceIn(1, MAX_LEVEL)
        // Level 3, for example, starts at 100 + 150 = 250 XP.
        for (l in 1 until target) {
            total += xpToAdvance(l)
        }
        return total
    }

    /** XP needed to go from `level` to the next: 100 at level 1, +50 per level after. */
    fun xpToAdvance(level: Int): Long {
        val l = level.coerceAtLeast(1).toLong()
        return 100L + 50L * (l - 1)
    }

    fun progress(totalXp: Long): LevelProgress {
        var remaining = totalXp.coerceAtLeast(0L)
        var level = 1
        // At MAX_LEVEL the loop stops, so any excess XP stays in `remaining` and the bar can
        // overflow, which `fraction` clamps.
        while (level < MAX_LEVEL && remaining >= xpToAdvance(level)) {
            remaining -= xpToAdvance(level)
            level++
        }
        return LevelProgress(level, remaining, xpToAdvance(level))
    }

    fun levelFor(totalXp: Long): Int = progress(totalXp).level

    /**
     * XP for a finished match: a base award, plus capped knockouts, plus a bonus for the top three
     * places. Matches shorter than [MIN_MATCH_SECONDS] pay nothing.
     */
    fun matchXp(knockouts: Int, rank: Int, matchSeconds: Float): Long {
        // Returns before rank or knockouts are considered, so short matches give no podium bonus
        // either.
        if (matchSeconds < MIN_MATCH_SECONDS) return 0
        val podium = when (rank) {
            1 -> 40L
            2 -> 25L
            3 -> 15L
            else -> 0L
        }
        // Most a match can pay is 25 + 200 + 40 = 265 XP.
        return FINISH_XP + XP_PER_KO * knockouts.coerceIn(0, MAX_PAID_KOS) + podium
    }

    /** Free boats whose unlock level lies above `levelBefore` and at most `levelAfter`. */
    fun boatsUnlockedBetween(levelBefore: Int, levelAfter: Int): List<Boat> =
        Boat.free.filter { it.unlockLevel in (levelBefore + 1)..levelAfter }

    /** The free boat with the lowest unlock level above `level`, or null if none is left. */
    fun nextUnlock(level: Int): Boat? =
        Boat.free.filter { it.unlockLevel > level }.minByOrNull { it.unlockLevel }
}
