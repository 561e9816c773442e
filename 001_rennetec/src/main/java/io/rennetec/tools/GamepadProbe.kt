/*
 * Runs a command-line gamepad diagnostic. It polls the PlatformGamepad backend every 50 ms and
 * prints its status and state only when the line changes. On macOS it first shows an AWT frame
 * whose close button sets a shared AtomicBoolean, prints MacGamepad's raw diagnostics as well, and
 * forces the process to exit at the end. On other systems it first dumps GLFW's joystick slots
 * once. The loop stops on the close flag or after 120 seconds.
 */
package io.rennetec.tools

import io.rennetec.ui.input.MacGamepad
import io.rennetec.ui.input.PlatformGamepad
import java.awt.Frame
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicBoolean
import org.lwjgl.Version
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWErrorCallback
import org.lwjgl.glfw.GLFWGamepadState
import org.lwjgl.system.MemoryStack

/**
 * Live diagnostics for the controller path, run from a terminal.
 *
 * On macOS the probe opens a window of its own and polls until it is closed (or two minutes
 * pass). Keep the probe window focused while moving the sticks and pressing buttons.
 *
 * On other systems GLFW is probed directly first: the joystick slots and each connected
 * pad's guid and raw state.
 */
fun main() {
    // orEmpty covers a missing os.name; the mac check then simply fails.
    val os = System.getProperty("os.name").orEmpty()
    println("[probe] os=$os arch=${System.getProperty("os.arch")} lwjgl=${Version.getVersion()}")
    // The substring match ignores case, so a name such as "Mac OS X" matches.
    val isMac = os.contains("mac", ignoreCase = true)
    // The flag is set from the AWT event thread when the window closes and read by the polling
    // loop on the main thread, which is why it is an AtomicBoolean.
    val stop = AtomicBoolean(false)
    // The window must be open and focused before polling, or the Mac backend sees no input.
    val window = if (isMac) openProbeWindow(stop) else null
    // GLFW is only dumped off macOS, where it can be initialised from this thread without the
    // window.
    if (!isMac) dumpRawGlfw()
    if (window != null) {
        println("[probe] polling until you close the probe window; move both sticks, squeeze both")
        println("[probe] triggers, and press every button — each new reading is printed once")
    } else {
        println("[probe] polling the live backend; move the sticks and mash every button")
    }
    // Neither tracker holds a real reading yet, and every status line contains "connected=", so
    // the first reading always differs and is printed.
    var lastLine = ""
    var lastRaw = ""
    // The subtraction form stays correct even if nanoTime wraps; comparing the two values directly
    // would not.
    val deadline = System.nanoTime() + 120L * 1_000_000_000L
    // Ends on the window's close flag or after two minutes, whichever comes first.
    while (!stop.get() && System.nanoTime() - deadline < 0) {
        // Status and state are both read on every pass and joined into one line, so a change in
        // either one prints it.
        val status = PlatformGamepad.status()
        val state = PlatformGamepad.poll()
        // The backend's raw diagnostics, printed whenever they change.
        if (isMac) {
            val raw = MacGamepad.diagnostics()
            // Only changes are printed, so a held stick does not flood the terminal every 50 ms.
            if (raw != lastRaw) {
                println("[probe] raw $raw")
                lastRaw = raw
            }
        }
        val line = "connected=${status.connected} name=${status.name} detail=${status.detail} state=$state"
        if (line != lastLine) {
            println("[probe] $line")
            lastLine = line
        }
        // A 50 ms pause gives about 20 readings a second, or up to 2400 before the deadline.
        Thread.sleep(50)
    }
    println("[probe] done")
    // window is null off macOS, so dispose runs only for the probe frame.
    window?.dispose()
    // An AWT frame is non-daemon — the diagnostic must not outlive its own process.
    if (isMac) kotlin.system.exitProcess(0)
}

/**
 * Shows a small frame centred on screen (setLocationRelativeTo(null)) and returns it so the caller
 * can dispose of it.
 */
private fun openProbeWindow(stop: AtomicBoolean): Frame {
    val frame = Frame("Gamepad probe — close this window when done")
    frame.setSize(460, 90)
    frame.setLocationRelativeTo(null)
    // Closing only sets the flag; the loop then disposes the frame and exits.
    frame.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent?) {
            stop.set(true)
        }
    })
    frame.isVisible = true
    // The active AWT toolkit class is printed to show which desktop backend is in use.
    println("[probe] awt toolkit=${Toolkit.getDefaultToolkit()::class.java.name}, window shown")
    return frame
}

/**
 * The GLFW triage: initialize GLFW, enumerate the joystick slots, and print each pad's name,
 * guid and, for gamepads, the raw axes and buttons.
 */
private fun dumpRawGlfw() {
    // Route GLFW's own errors to stderr.
    GLFWErrorCallback.createPrint(System.err).set()
    // glfwInit can throw when the native library cannot load; that is reported and the dump
    // skipped.
    val initialized = runCatching { GLFW.glfwInit() }.getOrElse {
        println("[probe] glfwInit threw ${it::class.simpleName}: ${it.message}")
        return
    }
    // The result is printed even when it is false, so a failed init still shows up before the
    // early return.
    println("[probe] glfwInit -> $initialized")
    if (!initialized) return
    // Let GLFW hear from the platform once before the joystick slots are read.
    GLFW.glfwPollEvents()
    var any = false
    // Joystick ids run from 0 to GLFW_JOYSTICK_LAST inclusive.
    for (jid in 0..GLFW.GLFW_JOYSTICK_LAST) {
        if (!GLFW.glfwJoystickPresent(jid)) continue
        any = true
        // Only slots with a gamepad mapping get the axes and buttons dump; the others print just
        // their name and guid.
        val pad = GLFW.glfwJoystickIsGamepad(jid)
        val name = GLFW.glfwGetJoystickName(jid)
        println("[probe] jid=$jid name=$name guid=${GLFW.glfwGetJoystickGUID(jid)} " +
            "isGamepad=$pad gamepadName=${if (pad) GLFW.glfwGetGamepadName(jid) else "-"}")
        if (pad) {
            // The state struct lives on the thread's stack and is freed when use returns.
            MemoryStack.stackPush().use { stack ->
                val state = GLFWGamepadState.calloc(stack)
                // The state line is printed only when GLFW fills the struct; a false return prints
                // nothing more for that slot.
                if (GLFW.glfwGetGamepadState(jid, state)) {
                    // Six gamepad axes and fifteen buttons, the sizes of the GLFW gamepad state.
                    val axes = (0..5).joinToString(" ") { i -> "%.2f".format(state.axes(i)) }
                    val buttons = (0..14).joinToString("") { i -> "${state.buttons(i)}" }
                    println("[probe]   axes=[$axes] buttons=$buttons")
                }
            }
        }
    }
    // An empty scan is still reported, so a missing controller is distinguishable from a silent
    // failure.
    if (!any) println("[probe] no joysticks present")
}
