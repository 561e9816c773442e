/*
 * Gates every ad call on an optional backend and the Premium Boats access flag. It also holds
 * Compose state for the privacy-options and test-ad UI. Each public call reads the backend at call
 * time. With no backend, a call does nothing; with Premium access, loading and showing are skipped
 * too, and afterOnlineMatch runs its continuation directly.
 */
package io.rennetec.ads

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.purchases.PremiumBoats

/**
 * Online-match ad hook.
 *
 * Ads are shown only after an online match, and never for players who hold
 * Premium Boats. The platform supplies a [Backend]; without one every call
 * here is a no-op.
 */
object MatchAds {
    interface Backend {
        /** Whether test ads are available. */
        val testAds: Boolean

        /** Begin loading an ad. */
        fun prepare()

        /** Present an ad, then call [then]. */
        fun show(then: () -> Unit)

        /** Open the privacy options flow. */
        fun showPrivacyOptions()

        /** Show a test ad. */
        fun showTestAd()
    }

    /**
     * Stays null until the platform assigns one; calls read it fresh, so a later assignment takes
     * effect on the next call.
     */
    var backend: Backend? = null

    /** Whether the privacy options entry point should be offered. */
    var privacyOptionsRequired by mutableStateOf(false)

    /** Status of the last test ad, if any. */
    var testStatus by mutableStateOf<String?>(null)

    /** Whether the test-ad button can be offered. */
    val testButtonAvailable: Boolean
        get() = backend?.testAds == true

    /** Warm the ad ahead of time unless the player has Premium. */
    fun prepare() {
        if (!PremiumBoats.hasAccess) backend?.prepare()
    }

    /** Run the ad (if any), then continue — skipped entirely for Premium or no backend. */
    fun afterOnlineMatch(then: () -> Unit) {
        // Read once into a local so the null check and the show call use the same backend, which
        // also lets the compiler smart-cast it.
        val ads = backend
        // The continuation runs here only in the skip case; otherwise running it is left to the
        // backend's show.
        if (ads == null || PremiumBoats.hasAccess) then() else ads.show(then)
    }

    /** Open the consent-management flow. */
    fun showPrivacyOptions() {
        backend?.showPrivacyOptions()
    }

    /** Show a test ad when the backend supports test ads. */
    fun showTestAd() {
        // takeIf yields null when testAds is false, so the request is dropped instead of
        // forwarded.
        backend?.takeIf { it.testAds }?.showTestAd()
    }
}
