package io.rennetec.ui.screens

import io.rennetec.auth.AccountSession
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a sign-out from the account page.
 */
internal class SettingsSheetAccountPageClosure1x2x2x1x1 : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        AccountSession.signOut()
    }
}
