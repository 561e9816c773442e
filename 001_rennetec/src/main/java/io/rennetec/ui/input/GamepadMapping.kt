package io.rennetec.ui.input

import io.rennetec.settings.GamepadTuning
import io.rennetec.settings.PlayerPreferences

/**
 * Pure remappings of a raw [GamepadState] according to the player's tuning.
 */
object GamepadMapping {
    /**
     * Apply tuning: per-axis deadzone rescale + sensitivity gain, clamp to ±1,
     * optional steer/throttle sign invert, optional face-button swap that moves
     * confirm/cancel. [GamepadState.action] also fires on cancel.
     */
    fun apply(raw: GamepadState, prefs: PlayerPreferences = GamepadTuning.current): GamepadState {
        val p = prefs.sanitized()
        val confirmRaw = raw.confirm
        val cancelRaw = raw.cancel
        // The swap is taken from the raw values once, so confirm and cancel trade places rather
        // than both ending up with the same value.
        val confirm = if (p.gamepadSwapFaceButtons) cancelRaw else confirmRaw
        val cancel = if (p.gamepadSwapFaceButtons) confirmRaw else cancelRaw
        return raw.copy(
            steer = applyPerAxis(raw.steer, p.gamepadDeadzone, p.gamepadSteerSensitivity, p.gamepadInvertSteer),
            throttle = applyPerAxis(raw.throttle, p.gamepadDeadzone, p.gamepadThrottleSensitivity, p.gamepadInvertThrottle),
            action = raw.action || cancel,
            jump = confirm,
            confirm = confirm,
            cancel = cancel,
        )
    }

    /**
     * Axial deadzone: |x| <= deadzone is exactly 0; beyond it rescale so
     * the zone-edge is 0 and the clamp-edge is 1. Then sensitivity multiplies
     * and clamps to [-1, 1]. Invert negates the final value after the clamp.
     */
    fun applyPerAxis(raw: Float, deadzone: Float, sensitivity: Float, invert: Boolean): Float {
        // The deadzone is clamped to 0.05..0.35, so the dz >= 1 branch below never runs for
        // clamped input.
        val dz = deadzone.coerceIn(0.05f, 0.35f)
        val mag = kotlin.math.abs(raw)
        val base = when {
            mag <= dz -> 0f
            dz >= 1f -> 0f // can't rescale at dz >= 1 (division by zero)
            else -> (if (raw < 0f) -1f else 1f) * ((mag - dz) / (1f - dz))
        }
        val amplified = (base * sensitivity).coerceIn(-1f, 1f)
        // Invert comes after the clamp, so the result stays within ±1.
        return if (invert) -amplified else amplified
    }
}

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
