/*
 * Holds process-wide player preferences; update stores the sanitized result in a volatile field
 * that any thread can read.
 */
package io.rennetec.settings

internal object GamepadTuning {
    @Volatile
    var current: PlayerPreferences = PlayerPreferences.default
        private set

    fun update(prefs: PlayerPreferences) {
        current = prefs.sanitized()
    }
}
