/*
 * Checks the boundaries of the XP curve, the XP a match awards, and which free boats unlock at
 * which level.
 */
package io.rennetec.progression

import io.rennetec.boats.Boat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LevelingTest {
    @Test
    fun xpCurveAndMatchAwards() {
        assertEquals(250L, Leveling.xpAtLevelStart(3))
        // 250 XP is exactly the start of level 3, so one XP less still reads as level 2.
        assertEquals(3, Leveling.levelFor(250L))
        assertEquals(2, Leveling.levelFor(249L))
        // Ten seconds of play earns nothing, even with five knockouts and first place.
        assertEquals(0L, Leveling.matchXp(knockouts = 5, rank = 1, matchSeconds = 10f))
        // Thirty knockouts, first place and 180 s are expected to add up to 25 + 200 + 40 XP.
        assertEquals(25L + 200L + 40L, Leveling.matchXp(knockouts = 30, rank = 1, matchSeconds = 180f))
    }

    @Test
    fun levelsUnlockTheFreeBoatsTheCatalogueGates() {
        val gated = Boat.free.filter { it.unlockLevel > 1 }
        assertTrue(gated.isNotEmpty())
        val first = gated.minBy { it.unlockLevel }
        assertEquals(listOf(first), Leveling.boatsUnlockedBetween(first.unlockLevel - 1, first.unlockLevel))
        assertEquals(first, Leveling.nextUnlock(1))
        // No premium boat is unlocked by any level from 1 to MAX_LEVEL.
        assertTrue(Leveling.boatsUnlockedBetween(1, Leveling.MAX_LEVEL).none { it.premium })
    }
}
