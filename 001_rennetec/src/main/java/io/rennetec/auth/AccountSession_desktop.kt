/*
 * Desktop versions of the platform account hooks; each one calls DesktopFirebaseAuth and reports
 * the outcome to AccountSession.
 */
package io.rennetec.auth

/**
 * Evaluated once; any os.name containing "mac" in any letter case counts.
 */
internal val isMac: Boolean = System.getProperty("os.name").contains("mac", ignoreCase = true)

/** The Mac library signs in natively with either provider; elsewhere the browser flow offers Google. */
internal fun getPlatformSignInProviders(): List<AccountProvider> =
    if (isMac) listOf(AccountProvider.Apple, AccountProvider.Google) else listOf(AccountProvider.Google)

internal suspend fun platformAccountInitialize() {
    // If no session is saved, or the saved one cannot be refreshed, restore returns null and
    // nothing is reported.
    DesktopFirebaseAuth.restore()?.let {
        AccountSession.completeNativeSignIn(it.uid, it.displayName, it.provider, it.idToken)
    }
}

internal suspend fun platformSignIn(provider: AccountProvider): Boolean {
    val account = DesktopFirebaseAuth.signIn(provider)
    AccountSession.completeNativeSignIn(account.uid, account.displayName, account.provider, account.idToken)
    // Success is judged by whether AccountSession now holds an account; a failed signIn throws out
    // of this function instead.
    return AccountSession.account != null
}

internal suspend fun platformSignOut() = DesktopFirebaseAuth.signOut()

internal suspend fun platformDeleteAccount(uid: String) {
    DesktopFirebaseAuth.deleteAccount(uid)
    // This line runs only if deleteAccount returns normally, so a failed or timed-out confirmation
    // never reaches AccountSession.
    AccountSession.completeAccountDeletion(uid, null)
}
