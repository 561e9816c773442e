/*
 * Runs the command-line simulation check's main() as a unit test, so any exception it throws fails
 * this test.
 */
package io.rennetec.tools

import kotlin.test.Test

class ArenaSimCheckTest {
    /**
     * The arena checks and the three seeded matches of the command-line check: karts stay on the
     * water and out of the islands, bots keep moving, and each match finishes with combat and
     * pickups. Any broken rule throws.
     */
    @Test
    fun seededMatchesKeepTheArenaRules() = main()
}
