package io.rennetec.ui.input

/**
 * Touch vibration companion to [GamepadRumble]; gameplay feedback calls [pulse]/[blast]
 * from [GamepadRumble].
 */
object DeviceHaptics {
    /**
     * Every member here is an empty stub, so calls from GamepadRumble produce no touch vibration.
     */
    fun prepare() {}

    fun pulse(durationMs: Int, intensity: Float) {}

    fun blast(nuke: Boolean) {}
}
