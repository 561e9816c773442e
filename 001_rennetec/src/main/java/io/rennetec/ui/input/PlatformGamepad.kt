package io.rennetec.ui.input

import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWGamepadState
import org.lwjgl.system.MemoryStack

/**
 * The controller backend for this desktop: [MacGamepad] on macOS, GLFW's joystick API elsewhere.
 * Readings come back through [GamepadMapping.apply], so the player's tuning is already in them.
 */
object PlatformGamepad : DesktopGamepadBackend {
    private val isMac = System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

    // GLFW is started once; without a display or its native library there is simply no pad.
    private val glfwReady: Boolean by lazy { runCatching { GLFW.glfwInit() }.getOrDefault(false) }

    override fun poll(): GamepadState? =
        if (isMac) MacGamepad.poll()?.let(GamepadMapping::apply) else pollAll().firstOrNull()?.state

    override fun status(): GamepadStatus {
        if (isMac) return MacGamepad.status()
        val pad = pollAll().firstOrNull()
            ?: return GamepadStatus(false, null, if (glfwReady) "No controller" else "GLFW unavailable")
        return GamepadStatus(true, pad.name, pad.id, pad.state.leftStickX, pad.state.leftStickY)
    }

    override fun pollAll(): List<PadReading> {
        if (isMac) return MacGamepad.pollAll().map { it.copy(state = GamepadMapping.apply(it.state)) }
        if (!glfwReady) return emptyList()
        return synchronized(this) {
            (GLFW.GLFW_JOYSTICK_1..GLFW.GLFW_JOYSTICK_LAST).mapNotNull { jid ->
                if (!GLFW.glfwJoystickIsGamepad(jid)) return@mapNotNull null
                MemoryStack.stackPush().use { stack ->
                    val raw = GLFWGamepadState.calloc(stack)
                    if (!GLFW.glfwGetGamepadState(jid, raw)) return@mapNotNull null
                    PadReading("glfw-$jid", GLFW.glfwGetGamepadName(jid) ?: "Gamepad", GamepadMapping.apply(read(raw)))
                }
            }
        }
    }

    // GLFW has no force feedback; only the macOS backend can pulse.
    override fun rumble(durationMs: Int, intensity: Float) {
        if (isMac) MacGamepad.rumble(durationMs, intensity)
    }

    override fun rumble(padId: String, durationMs: Int, intensity: Float) {
        if (isMac) MacGamepad.rumble(padId, durationMs, intensity)
    }

    fun rumbleTest() = rumble(250, 1f)

    private fun read(s: GLFWGamepadState): GamepadState {
        fun pressed(button: Int) = s.buttons(button).toInt() == GLFW.GLFW_PRESS
        // Triggers rest at -1; throttle is the right trigger minus the left, each as 0..1.
        val gas = (s.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER) + 1f) * 0.5f
        val brake = (s.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER) + 1f) * 0.5f
        val stickX = s.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X)
        val stickY = s.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y)
        return GamepadState(
            steer = stickX,
            throttle = gas - brake,
            action = pressed(GLFW.GLFW_GAMEPAD_BUTTON_X) || pressed(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER),
            pause = pressed(GLFW.GLFW_GAMEPAD_BUTTON_START),
            jump = pressed(GLFW.GLFW_GAMEPAD_BUTTON_A),
            confirm = pressed(GLFW.GLFW_GAMEPAD_BUTTON_A),
            cancel = pressed(GLFW.GLFW_GAMEPAD_BUTTON_B),
            leftStickX = stickX,
            leftStickY = stickY,
        )
    }
}
