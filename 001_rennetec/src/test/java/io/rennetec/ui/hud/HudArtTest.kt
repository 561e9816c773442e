/*
 * Checks that badge 2's bitmap has at least one pixel whose red channel is above 0xF0, which the
 * test takes as its white ring.
 */
package io.rennetec.ui.hud

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class HudArtTest {
    @Test
    fun blueRankBadgeShowsItsWhiteRing() {
        val badge = assertNotNull(HudArt.bitmaps[HudArt.badge(2)])
        assertTrue(badge.argb.any { it ushr 16 and 0xFF > 0xF0 }, "the badge has no white ring")
    }
}
