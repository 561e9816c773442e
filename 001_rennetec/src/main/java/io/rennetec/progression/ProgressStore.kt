/*
 * Keeps each profile's experience points in user preferences, where any storage failure reads as
 * zero or drops the write.
 */
package io.rennetec.progression

import java.util.prefs.Preferences

object ProgressStore {
    private val prefs = Preferences.userRoot().node("io.rennetec/progress")

    fun loadXp(profile: String): Long = try { prefs.getLong(key(profile), 0) } catch (_: Throwable) { 0L }
    /**
     * flush pushes the new value to the backing store right away.
     */
    fun saveXp(profile: String, xp: Long) { try { prefs.putLong(key(profile), xp); prefs.flush() } catch (_: Throwable) {} }
    // Preferences keys may not exceed 80 characters
    private fun key(profile: String) = "xp.$profile".take(80)
}
