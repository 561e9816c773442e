/*
 * Walks through the premium-boat paywall. After identify the store answers, and requesting a
 * premium boat shows the paywall and holds the choice back. Buying and restoring still leave
 * access off. Only updateEntitlement(true) runs the held-back choice and hides the paywall.
 * PremiumBoats and MacPurchases are shared objects, so the test signs out both at the start and at
 * the end.
 */
package io.rennetec.purchases

import io.rennetec.boats.Boat
import io.rennetec.progression.PlayerProgress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PremiumBoatsTest {
    /**
     * Polls every 20 ms for up to 10 s and returns either way, leaving the assertions that follow
     * to decide.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun theStoreAnswersUnpaidAndOnlyAGrantUnlocksTheWaitingBoat() {
        PremiumBoats.signOut()
        PremiumBoats.identify("player-1")
        waitFor { MacPurchases.message != null }
        assertNotNull(MacPurchases.message)
        var chosen: Boat? = null
        assertFalse(PremiumBoats.requestBoat(true) { chosen = Boat.Eclipse })
        assertTrue(PremiumBoats.paywallVisible)
        MacPurchases.buy()
        PremiumBoats.restore()
        waitFor { !PremiumBoats.restoreBusy }
        assertNotNull(PremiumBoats.message)
        assertFalse(PremiumBoats.hasAccess)
        assertFalse(PlayerProgress.isUnlocked(Boat.Eclipse))
        // Without access, playable hands back Boat.default in place of Eclipse.
        assertEquals(Boat.default, PremiumBoats.playable(Boat.Eclipse))
        assertEquals(null, chosen)

        PremiumBoats.updateEntitlement(true)
        assertEquals(Boat.Eclipse, chosen)
        assertFalse(PremiumBoats.paywallVisible)
        assertTrue(PremiumBoats.requestBoat(true) {})
        PremiumBoats.signOut()
    }
}
