package io.rennetec.auth

internal object DesktopFirebaseAuthSessionStoreClosure2 : () -> DesktopSessionStore {
    /**
     * Each call builds a new store through desktopSessionStore().
     */
    override fun invoke(): DesktopSessionStore = desktopSessionStore()
}
