package io.rennetec.render

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.lang.reflect.Field
import org.lwjgl.opengl.awt.AWTGLCanvas
import org.lwjgl.opengl.awt.GLData

/**
 * On macOS, requests an OpenGL 4.1 core-profile context for every AWTGLCanvas.
 *
 * The canvas is created where it cannot be reached from the outside, so this
 * hooks Toolkit AWT events globally and patches the canvas's private GLData
 * as soon as the canvas shows up in a component or hierarchy event.
 */
object MacGlProfile {
    private const val CORE_MAJOR = 4
    private const val CORE_MINOR = 1
    private var installed = false

    /**
     * Reflective access to the private field; it fails if the library renames it, which the catch
     * below absorbs.
     */
    private val canvasData: Field by lazy {
        AWTGLCanvas::class.java.getDeclaredField("data").apply { isAccessible = true }
    }

    fun install() {
        if (installed) return
        val osName = System.getProperty("os.name").orEmpty()
        if (!osName.contains("mac", ignoreCase = true)) return
        // Set only after the OS check, so non-mac calls keep installed false and never register
        // the hook.
        installed = true
        // Fires for every component and hierarchy event app-wide; non-canvas sources return at
        // once.
        val hook = AWTEventListener { event ->
            val canvas = event.source as? AWTGLCanvas ?: return@AWTEventListener
            forceCoreProfile(canvas)
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(
            hook,
            AWTEvent.COMPONENT_EVENT_MASK or AWTEvent.HIERARCHY_EVENT_MASK,
        )
    }

    private fun forceCoreProfile(canvas: AWTGLCanvas) {
        try {
            val data = canvasData.get(canvas) as? GLData ?: return
            // Already patched: repeated component events return early instead of rewriting and
            // logging again.
            if (data.profile == null && data.majorVersion == CORE_MAJOR) return
            // A null profile with major 4 is the state the early return treats as done.
            data.profile = null
            data.majorVersion = CORE_MAJOR
            data.minorVersion = CORE_MINOR
            System.err.println("[gl] requesting OpenGL $CORE_MAJOR.$CORE_MINOR core for the macOS canvas")
        } catch (t: Throwable) {
            System.err.println("[gl] could not request a core profile on macOS, expect a crash: $t")
        }
    }
}
