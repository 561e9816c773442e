package io.rennetec.ui.input

/**
 * Stand-in for the macOS controller backend (the GameController framework binding), a device this
 * build does not have: it reports no controller, so the game and GamepadProbe run on keyboard input.
 */
object MacGamepad : DesktopGamepadBackend {
    override fun poll(): GamepadState? = null

    override fun status(): GamepadStatus = GamepadStatus(false, null, "macOS controller backend not in this build")

    override fun pollAll(): List<PadReading> = emptyList()

    fun diagnostics(): String = status().detail
}
