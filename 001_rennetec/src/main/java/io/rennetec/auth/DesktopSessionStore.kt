/*
 * Each store holds a single serialized session string. desktopSessionStore chooses the store from
 * os.name and checks macOS before Windows.
 */
package io.rennetec.auth

/** Keeps the serialized session between launches. */
interface DesktopSessionStore {
    /**
     * SavedSessionRestore treats a null result as no saved session.
     */
    fun load(): String?
    fun save(value: String)
    fun clear()
}

/** The keychain on macOS, a DPAPI-protected file on Windows, nothing elsewhere. */
internal fun desktopSessionStore(): DesktopSessionStore = when {
    isMac -> MacKeychainSessionStore
    System.getProperty("os.name").startsWith("Windows") -> WindowsDpapiSessionStore
    else -> MemoryOnlySessionStore
}
