/*
 * Checks that every shipped arena, plus glacierInlet and wraithHarbor, passes through ArenaCodec
 * encode and decode unchanged. It also checks that malformed text, a renamed key or a different
 * format number fails to decode, and that sanitizeId and requireById normalize ids and fall back
 * to DEFAULT_ID.
 */
package io.rennetec.game

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ArenaRosterTest {
    @Test
    fun shippedArenasSurviveTheCodecAndKeepTheFingerprint() {
        val fingerprint = ArenaRoster.contentFingerprint
        // The fingerprint must be exactly 16 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{16}").matches(fingerprint))
        for (arena in ArenaRoster.shipped + ArenaRoster.glacierInlet + ArenaRoster.wraithHarbor) {
            val text = ArenaCodec.encode(arena)
            val decoded = ArenaCodec.decode(text).getOrThrow()
            assertEquals(arena, decoded)
            // Encoding the decoded arena must give the same text again, so the encoding is
            // deterministic.
            assertEquals(text, ArenaCodec.encode(decoded))
        }
        assertEquals(emptyList(), ArenaRoster.shipped.flatMap { it.violations() })
    }

    @Test
    fun brokenFilesFailToDecode() {
        assertTrue(ArenaCodec.decode("not json").isFailure)
        val text = ArenaCodec.encode(ArenaRoster.beaconBay)
        // Renaming one key or changing format to 2 must each make decode fail.
        assertTrue(ArenaCodec.decode(text.replace("\"helipadCenter\"", "\"helipad\"")).isFailure)
        assertTrue(ArenaCodec.decode(text.replace("\"format\": 1", "\"format\": 2")).isFailure)
    }

    @Test
    fun unknownIdsFallBackToTheDefaultArena() {
        assertEquals("tropical-forest", ArenaRoster.sanitizeId(" Tropical-Forest "))
        assertEquals(ArenaRoster.DEFAULT_ID, ArenaRoster.requireById("nowhere").id)
        assertNotEquals(ArenaRoster.beaconBay.solidObstacles, ArenaRoster.arcticVale.solidObstacles)
    }
}
