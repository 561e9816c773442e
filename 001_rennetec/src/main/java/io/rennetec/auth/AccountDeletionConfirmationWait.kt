/*
 * Runs as the withContext block of deleteAccount. It picks the Mac native flow or the browser
 * flow, passes the uid to delete, and returns a result that carries either deleted or an error.
 */
package io.rennetec.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class AccountDeletionConfirmationWait(
    private val provider: AccountProvider,
    private val uid: String,
) : suspend (CoroutineScope) -> BrowserAuthResult {
    override suspend fun invoke(scope: CoroutineScope): BrowserAuthResult {
        // The browser or Mac confirmation must arrive within 180 seconds, or the wait is cancelled
        // with a timeout.
        return withTimeout(180_000) {
            if (isMac) DesktopFirebaseAuth.awaitMacResult(provider, uid) else DesktopFirebaseAuth.awaitBrowserResult(provider, uid)
        }
    }
}
