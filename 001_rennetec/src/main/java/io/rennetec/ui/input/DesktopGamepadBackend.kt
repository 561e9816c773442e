package io.rennetec.ui.input

/**
 * A null from poll() is a valid reading, so callers must be ready to get no state.
 */
interface DesktopGamepadBackend {
    fun poll(): GamepadState?

    fun status(): GamepadStatus

    /** One [PadReading] per controller. */
    fun pollAll(): List<PadReading>

    /** Pulse the backend's force-feedback motor. A no-op by default. */
    fun rumble(durationMs: Int, intensity: Float) {}

    /** Per-pad pulse. A no-op by default. */
    fun rumble(padId: String, durationMs: Int, intensity: Float) {}
}
