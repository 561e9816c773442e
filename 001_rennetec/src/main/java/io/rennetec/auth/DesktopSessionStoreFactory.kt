/*
 * Used as the initializer of the lazy delegate behind DesktopFirebaseAuth.sessionStore, which
 * calls it once, on first use.
 */
package io.rennetec.auth

internal object DesktopSessionStoreFactory : () -> DesktopSessionStore {
    /**
     * Each call builds a new store through desktopSessionStore().
     */
    override fun invoke(): DesktopSessionStore = desktopSessionStore()
}
