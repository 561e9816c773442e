package io.rennetec.purchases

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Runs a purchase command for the customer under the mutex, identifying the customer first if needed.
 * Results are dropped when the account revision changed in the meantime.
 */
internal suspend fun MacPurchases.performCommand(
    current: Int,
    customer: String?,
    command: String,
    onSuccess: (JsonObject) -> Unit,
    onError: (String) -> Unit,
) {
    mutex.withLock {
        if (current != revision) return
        val response = runCatching {
            // A missing customer fails before any call and reaches onError.
            if (customer.isNullOrBlank()) error("Sign in before accessing purchases.")
            if (!identified) {
                val info = call("identify", customer)
                // Identified is set only while the revision still matches, so a stale identify
                // cannot mark a newer account.
                if (current == revision) {
                    identified = true
                    PremiumBoats.updateEntitlement(info.active())
                }
            }
            if (current != revision) error("Account changed. Please try again.")
            call(command, customer)
        }
        // Stale results are dropped entirely, leaving busy and both callbacks untouched.
        if (current != revision) return
        busy = false
        response.onSuccess(onSuccess).onFailure {
            message = it.storeMessage()
            onError(message!!)
        }
    }
}
