@file:JvmName("GamepadMappingKt")

package io.rennetec.ui.input

import io.rennetec.settings.GamepadTuning
import io.rennetec.settings.PlayerPreferences

/** Install the tuning snapshot. */
fun PlatformGamepad.applyPreferences(prefs: PlayerPreferences) { GamepadTuning.update(prefs) }

/** One-shot test pulse. */
fun PlatformGamepad.testRumble() { rumbleTest() }

/**
 * Both properties call status() on every read, so a caller that needs both values should read
 * status() once.
 */
val PlatformGamepad.isConnected: Boolean get() = status().connected

val PlatformGamepad.displayName: String get() = status().displayName
