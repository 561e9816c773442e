package io.rennetec.ui.screens

import io.rennetec.auth.AccountProvider
import io.rennetec.auth.AccountSession
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a sign-in with the provider chosen on the account page.
 */
internal class SettingsSheetAccountPageClosure1x2x1x1x1x1(
    private val provider: AccountProvider
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        AccountSession.signIn(provider)
    }
}
