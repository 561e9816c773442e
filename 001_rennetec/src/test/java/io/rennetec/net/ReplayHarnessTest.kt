/*
 * Runs each replay harness once with its first profile, and for ExperienceReplay its first case.
 * Each result's CSV row must have as many fields as its header and a positive speed.
 */
package io.rennetec.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReplayHarnessTest {
    @Test
    fun bothHarnessesReturnARowComputedFromTheirRun() {
        val motion = BoatMotionReplay.run(60, BoatMotionReplay.profiles.first())
        // Comparing comma-split counts works only while no field contains a comma itself.
        assertEquals(BoatMotionReplay.SUMMARY_HEADER.split(",").size, motion.csv().split(",").size)
        assertTrue(motion.minSpeed > 0.0, motion.csv())

        val experience = ExperienceReplay.run(60, ExperienceReplay.profiles.first(), ExperienceReplay.cases.first())
        assertEquals(ExperienceReplay.HEADER.split(",").size, experience.csv().split(",").size)
        assertTrue(experience.onlineTopSpeed > 0.0, experience.csv())
    }
}
