package io.rennetec.purchases

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class MacPurchasesSignOutClosure(private val current: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MacPurchases.mutex.withLock {
            // Skip the call if a newer session started while waiting for the lock.
            if (current == MacPurchases.revision) {
                // Failures are swallowed so a sign-out error never escapes the mutex block or
                // cancels the caller's scope.
                runCatching { MacPurchases.call("signOut", null) }
            }
        }
    }
}
