/*
 * Runs as the withContext block of signIn and passes no uid, so neither flow deletes anything;
 * unlike the deletion wait, it sets no timeout.
 */
package io.rennetec.auth

import kotlinx.coroutines.CoroutineScope

internal class SignInResultWait(
    private val provider: AccountProvider,
) : suspend (CoroutineScope) -> BrowserAuthResult {
    override suspend fun invoke(scope: CoroutineScope): BrowserAuthResult {
        // On Mac the flow goes through awaitMacResult; other systems use the local browser flow.
        return if (isMac) DesktopFirebaseAuth.awaitMacResult(provider) else DesktopFirebaseAuth.awaitBrowserResult(provider)
    }
}
