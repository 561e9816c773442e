/*
 * Session store that never persists: load always returns null and writes do nothing.
 */
package io.rennetec.auth

internal object MemoryOnlySessionStore : DesktopSessionStore {
    override fun load(): String? = null
    override fun save(value: String) = Unit
    override fun clear() = Unit
}
