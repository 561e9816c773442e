package io.rennetec.purchases

import kotlinx.coroutines.sync.withLock

/**
 * Identifies the customer with the purchases backend and applies the returned entitlement,
 * unless the account revision changed in the meantime.
 */
internal suspend fun MacPurchases.identifyAccount(current: Int, value: String) {
    MacPurchases.mutex.withLock {
        if (current != revision) return
        // Failures become message instead of propagating.
        val response = runCatching { call("identify", value) }
        // The call suspends, so the revision is checked again and a result for an account that
        // changed meanwhile is discarded.
        if (current != revision) return
        response.onSuccess {
            identified = true
            PremiumBoats.updateEntitlement(it.active())
            message = null
            if (environment.testStore) {
                println("[BoatBrawl purchases] Test Store customer ready; active=${it.active()}")
            }
        }.onFailure { message = it.storeMessage() }
    }
}
