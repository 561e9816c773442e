/*
 * Holds the account state the UI observes: the signed-in account, the guest flag, the busy flags
 * and the last error. It keeps that state in step with AuthSession, PremiumBoats and
 * PlayerProgress. Sign-in and deletion start here, and the platform layer reports back through
 * completeNativeSignIn, reportNativeError, completeAccountDeletion and completeNativeSignOut. The
 * busy flags keep guest entry, sign-in, sign-out and deletion from overlapping. AccountDeletion
 * gates each deletion and each token by uid.
 */
package io.rennetec.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.net.AuthSession
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoats
import io.rennetec.settings.PlayerPreferences
import io.rennetec.settings.PreferencesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shared account state. Sign-in, sign-out and account deletion are forwarded
 * to the platform implementation.
 */
object AccountSession {
    private val deletion = AccountDeletion()
    /**
     * The main dispatcher keeps state writes from the deletion coroutine on the main thread, and
     * SupervisorJob stops one failed launch from cancelling the scope.
     */
    private val accountScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var deletionBusy by mutableStateOf(false)
        private set

    /**
     * Goes up only after a successful deletion, so observers can react to each finished deletion.
     */
    var deletionRevision by mutableStateOf(0)
        private set

    var account by mutableStateOf<SignedInAccount?>(null)
        private set
    var signInBusy by mutableStateOf(false)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var guest by mutableStateOf(false)
        private set

    val signInProviders: List<AccountProvider>
        get() = getPlatformSignInProviders()

    val hasNativeSignIn: Boolean
        get() = signInProviders.isNotEmpty()

    val signInLabel: String
        get() = signInProviders.firstOrNull()?.buttonLabel.orEmpty()

    fun enterAsGuest() {
        // Guest mode is refused while any operation runs or an account is signed in.
        if (signInBusy || deletionBusy || account != null) return
        guest = true
        AuthSession.guestMode = true
        AuthSession.overrideToken = null
        lastError = null
    }

    suspend fun initialize() {
        platformAccountInitialize()
    }

    suspend fun signIn(
        provider: AccountProvider? = signInProviders.firstOrNull(),
    ): Boolean {
        val selected = provider ?: return false
        // When sign-in can't start, the result says whether an account already exists instead of
        // reporting failure.
        if (!hasNativeSignIn || signInBusy || deletionBusy) {
            return account != null
        }
        signInBusy = true
        lastError = null
        return try {
            platformSignIn(selected)
        } catch (e: Throwable) {
            lastError = e.message ?: "Sign in failed"
            false
        } finally {
            signInBusy = false
        }
    }

    fun completeNativeSignIn(
        uid: String,
        displayName: String?,
        provider: String,
        idToken: String,
    ) {
        // A blank uid or token, or a uid that AccountDeletion rejects, leaves all state unchanged
        // and records no error.
        if (uid.isBlank() || idToken.isBlank() || !deletion.acceptsToken(uid)) {
            return
        }
        AuthSession.overrideToken = idToken
        AuthSession.guestMode = false
        guest = false
        // A null or blank displayName, such as "", falls back to "Skipper".
        account = SignedInAccount(
            uid = uid,
            displayName = displayName?.ifBlank { null } ?: "Skipper",
            provider = provider,
        )
        lastError = null
        PremiumBoats.identify(uid)
        PlayerProgress.onSignedIn(uid)
    }

    fun reportNativeError(message: String?) {
        lastError = message?.ifBlank { null } ?: "Sign in failed"
        signInBusy = false
    }

    suspend fun signOut() {
        if (signInBusy || deletionBusy) return
        signInBusy = true
        lastError = null
        // A failed platform sign-out doesn't stop the local cleanup, and its message ends up in
        // lastError.
        val failure = runCatching {
            platformSignOut()
        }.exceptionOrNull()
        PremiumBoats.signOut()
        PlayerProgress.onSignedOut()
        AuthSession.overrideToken = null
        account = null
        guest = false
        AuthSession.guestMode = false
        lastError = failure?.message
        signInBusy = false
    }

    fun requestAccountDeletion() {
        val uid = account?.uid ?: return
        // Nothing changes unless deletion.begin accepts this uid.
        if (signInBusy || !deletion.begin(uid)) return
        deletionBusy = true
        lastError = null
        // Only failures call completeAccountDeletion here, so on success deletionBusy stays true
        // until completeAccountDeletion runs with a null error.
        accountScope.launch {
            try {
                PlayerProgress.deleteCloudRecord(uid)
                platformDeleteAccount(uid)
            } catch (error: Exception) {
                val message = error.message ?: "Could not delete account. Please try again."
                completeAccountDeletion(uid = uid, error = message)
            }
        }
    }

    fun completeAccountDeletion(uid: String, error: String?) {
        // finish must accept the uid for either outcome, or the call is ignored and deletionBusy
        // keeps its value.
        if (!deletion.finish(uid, succeeded = error == null)) return
        deletionBusy = false
        lastError = error
        if (error != null) {
            // Deletion failed: the account stays signed in so it can be retried.
            PlayerProgress.onAccountDeletionFailed(uid)
            return
        }

        PremiumBoats.signOut()
        PlayerProgress.onAccountDeleted(uid)
        AuthSession.overrideToken = null
        account = null
        signInBusy = false
        // Reset local preferences to defaults; a failed save is ignored.
        runCatching { PreferencesStore.save(PlayerPreferences.default) }
        deletionRevision += 1
    }

    /** Clears the signed-in state after a sign-out finished on the platform side. */
    fun completeNativeSignOut() {
        // Ignored during deletion so that completeAccountDeletion handles the teardown; unlike
        // signOut, this leaves guest and AuthSession.guestMode unchanged.
        if (deletionBusy) return
        PremiumBoats.signOut()
        PlayerProgress.onSignedOut()
        AuthSession.overrideToken = null
        account = null
    }
}
