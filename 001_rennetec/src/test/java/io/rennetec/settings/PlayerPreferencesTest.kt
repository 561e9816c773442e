/*
 * Tests the settings' sanitizing rules. PlayerPreferences.sanitized() and MatchConfig.sanitized()
 * get out-of-range values and must return values inside their limits. normalizeServerUrl must turn
 * what a player types into a full match URL.
 */
package io.rennetec.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PlayerPreferencesTest {
    @Test
    fun sanitizingBringsEveryValueIntoRange() {
        val bad = PlayerPreferences(
            boatId = "no-such-boat",
            botCount = 42,
            matchDurationSec = 95f,
            arenaId = "nowhere",
            gamepadDeadzone = Float.NaN,
            gamepadSteerSensitivity = 9f,
            musicEnabled = true,
            displayName = "",
            gamerTagChosen = true,
        ).sanitized()
        assertEquals(PlayerPreferences.default.boatId, bad.boatId)
        // 42 bots are expected to come back as 7, and a 95-second match as 120 seconds.
        assertEquals(7, bad.botCount)
        assertEquals(120f, bad.matchDurationSec)
        assertEquals("beacon-bay", bad.arenaId)
        assertEquals(0.15f, bad.gamepadDeadzone)
        assertEquals(PlayerPreferences.GAMEPAD_SENSITIVITY_MAX, bad.gamepadSteerSensitivity)
        assertFalse(bad.musicEnabled)
        // The empty display name here is paired with gamerTagChosen set to true, which is expected
        // back as false.
        assertFalse(bad.gamerTagChosen)
    }

    @Test
    fun serverEntriesBecomeMatchUrls() {
        assertEquals("ws://10.0.0.5:8080/play", PlayerPreferences.normalizeServerUrl(" 10.0.0.5:8080 "))
        assertEquals("ws://10.0.0.5:8080/play", PlayerPreferences.normalizeServerUrl("10.0.0.5:8080/"))
        assertEquals("wss://host/v2/play", PlayerPreferences.normalizeServerUrl("wss://host/v2/play"))
        assertEquals(PlayerPreferences.DEFAULT_SERVER_URL, PlayerPreferences.normalizeServerUrl("  "))
    }

    @Test
    fun matchConfigKeepsSeatsWithinEight() {
        val config = MatchConfig(humanCount = 3, botCount = 7, seatBoatIds = listOf("bogus")).sanitized()
        // Three humans plus seven bots would make ten seats, so bots drop to 5 for a total of 8.
        // The one unknown boat id becomes the default boat, and the list stays one entry long.
        assertEquals(5, config.botCount)
        assertEquals(8, config.seatCount)
        assertEquals(listOf(MatchConfig.default.playerBoatId), config.seatBoatIds)
    }
}
