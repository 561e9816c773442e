/*
 * Reads the saved string from the store, decodes it, loads it into DesktopFirebaseAuth, and
 * returns the account with a usable ID token, or null if any step fails. It runs on the IO
 * dispatcher through restore.
 */
package io.rennetec.auth

import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class SavedSessionRestore : suspend (CoroutineScope) -> RestoredDesktopAccount? {
    override suspend fun invoke(scope: CoroutineScope): RestoredDesktopAccount? {
        // A read failure is logged and treated like having no saved session.
        val saved = runCatching { DesktopFirebaseAuth.sessionStore.load() }
            .onFailure { System.err.println("[auth] Could not read the saved desktop session: ${it.message}") }
            .getOrNull() ?: return null
        // A session that cannot be decoded is dropped silently and yields null.
        val session = runCatching { DesktopFirebaseAuth.json.decodeFromString(DesktopSession.serializer(), saved) }
            .getOrNull() ?: return null
        // The session is applied before any refresh, so refreshIdToken can use its stored values.
        DesktopFirebaseAuth.applySession(session)
        // The stored token is used only while the current second is before its expiry, which
        // already has the 60-second margin subtracted.
        val token = if (session.idToken.isNotBlank() && Instant.now().epochSecond < session.expiresAtEpochSeconds) {
            session.idToken
        } else {
            // If the stored token is blank or expired and the refresh returns null, nothing is
            // restored.
            DesktopFirebaseAuth.refreshIdToken() ?: return null
        }
        // The token may be the refreshed one, while uid, display name and provider come from the
        // saved session.
        return RestoredDesktopAccount(session.uid, session.displayName, session.provider, token)
    }
}
