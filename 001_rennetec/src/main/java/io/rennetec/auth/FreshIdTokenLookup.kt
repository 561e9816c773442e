/*
 * Runs on the IO dispatcher inside currentIdToken's mutex and returns the in-memory ID token or a
 * refreshed one, or null when refreshing is not possible. The stored expiry already has the
 * 60-second margin subtracted, so a token is replaced a minute before it really expires.
 */
package io.rennetec.auth

import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class FreshIdTokenLookup : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        val current = DesktopFirebaseAuth.idToken
        // A token is reused only while it is non-blank and the current second is before its
        // expiry; otherwise it is refreshed.
        return if (current.isNullOrBlank() || Instant.now().epochSecond >= DesktopFirebaseAuth.expiresAtEpochSeconds) {
            DesktopFirebaseAuth.refreshIdToken()
        } else {
            current
        }
    }
}
