/*
 * Holds Compose-observable purchase state for premium boats and forwards initialization, identity,
 * sign-out and restore to platform functions. identify (for a new uid) and signOut bump
 * sessionRevision and clear per-user state, so restore results from an earlier session are
 * ignored. requestBoat parks a premium selection behind the paywall, and updateEntitlement runs it
 * once access turns active.
 */
package io.rennetec.purchases

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.boats.Boat

const val PREMIUM_BOATS_ENTITLEMENT = "premium_boats"

const val PREMIUM_BOATS_PRODUCT = "premium_boats_lifetime"

object PremiumBoats {
    var hasAccess by mutableStateOf(false)
        private set
    var paywallVisible by mutableStateOf(false)
        private set
    var restoreBusy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var customerCenterVisible by mutableStateOf(false)
        private set

    val customerCenterAvailable get() = platformCustomerCenterAvailable

    fun showCustomerCenter() {
        // Does nothing when the platform reports no customer center.
        if (customerCenterAvailable) customerCenterVisible = true
    }

    fun dismissCustomerCenter() {
        customerCenterVisible = false
    }

    fun reportPurchaseMessage(text: String) {
        message = text
    }

    private var pendingSelection: (() -> Unit)? = null
    private var signedInUid: String? = null
    private var sessionRevision = 0

    fun initialize() = platformPurchasesInitialize()

    fun identify(firebaseUid: String) {
        if (firebaseUid.isBlank()) return
        // Repeating identify with the same uid keeps the current state but still calls the
        // platform.
        if (signedInUid != firebaseUid) {
            // A new revision makes restore callbacks started under the previous user return early.
            sessionRevision++
            signedInUid = firebaseUid
            hasAccess = false
            pendingSelection = null
            paywallVisible = false
            customerCenterVisible = false
            restoreBusy = false
            message = null
        }
        platformPurchasesIdentify(firebaseUid)
    }

    fun signOut() {
        sessionRevision++
        signedInUid = null
        pendingSelection = null
        restoreBusy = false
        hasAccess = false
        paywallVisible = false
        customerCenterVisible = false
        message = null
        platformPurchasesSignOut()
    }

    // Returns true when onUnlocked ran immediately. False means a premium purchase
    // is required and the paywall holds the pending selection.
    fun requestBoat(isPremium: Boolean, onUnlocked: () -> Unit): Boolean {
        if (!isPremium || hasAccess) {
            onUnlocked()
            return true
        }
        message = null
        pendingSelection = onUnlocked
        paywallVisible = true
        return false
    }

    /**
     * Non-premium boats pass through, and premium ones fall back to Boat.default until access is
     * granted.
     */
    fun playable(boat: Boat): Boat = if (boat.premium && !hasAccess) Boat.default else boat

    fun dismissPaywall() {
        pendingSelection = null
        paywallVisible = false
    }

    fun updateEntitlement(active: Boolean) {
        hasAccess = active
        if (active) {
            paywallVisible = false
            message = "Premium boats unlocked"
            // The selection is cleared before it is invoked, so a later updateEntitlement(true)
            // cannot run it a second time.
            val selection = pendingSelection
            pendingSelection = null
            selection?.invoke()
        }
    }

    fun restore() {
        // Blocks overlapping restores; the flag is reset by the callback or by a session change.
        if (restoreBusy) return
        restoreBusy = true
        message = null
        val revision = sessionRevision
        // For example, with revision 3 captured, a signOut moves sessionRevision to 4, so the
        // callback returns without touching state.
        platformRestorePurchases { active, error ->
            if (revision != sessionRevision) return@platformRestorePurchases
            restoreBusy = false
            if (error == null) updateEntitlement(active)
            // When an error is present, entitlement is left unchanged and the error text is shown
            // instead.
            message = error ?: if (active) "Premium boats restored" else "No premium boat purchase found"
        }
    }
}
