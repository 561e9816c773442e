/*
 * Renders the menu boat on an AWT OpenGL canvas and lets a left-button drag turn it. The mouse
 * listeners and the render path share one GlMenuBoatState: the listeners write the drag flag and
 * drag yaw into its input, and each paintGL hands the whole state to GlMenuBoatHost.render with
 * the framebuffer size and the wall clock in seconds. Nothing is drawn until initGL has created
 * the GL capabilities. After the first failed render, no later frame is drawn. On macOS,
 * prepareMacContext frees the canvas's drawing surface and bindMacDrawingSurface later acquires a
 * new one.
 */
package io.rennetec.render.gpu

import io.rennetec.render.gl.GlMenuBoatHost
import io.rennetec.render.gl.GlMenuBoatState
import io.rennetec.render.gl.GlslDialect
import io.rennetec.render.gl.LwjglGl
import io.rennetec.render.sceneGlData

import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.awt.AWTGLCanvas
import org.lwjgl.opengl.awt.PlatformMacOSXGLCanvas
import org.lwjgl.system.jawt.JAWTFunctions

/** AWT GL canvas that renders the menu boat and turns it on left-button drags. */
internal class MenuBoatCanvas(private val state: GlMenuBoatState) : AWTGLCanvas(sceneGlData()) {
    private val gl = LwjglGl()
    private val host = GlMenuBoatHost(GlslDialect.Core330)
    private var initialized = false
    var failed = false
        private set

    init {
        background = Color(0x4CC3F5)
        val mouse = object : MouseAdapter() {
            // Last pointer x in window points; it is updated after every drag event, so each event
            // adds only the movement since the previous one.
            private var previous = 0
            override fun mousePressed(e: MouseEvent) {
                // Only the left button starts a drag, but releasing any button or leaving the
                // canvas ends it.
                if (e.button != MouseEvent.BUTTON1) return
                previous = e.x
                state.input = state.input.copy(dragging = true)
            }
            override fun mouseDragged(e: MouseEvent) {
                if (!state.input.dragging) return
                // HiDPI: drag deltas are window points, render space is framebuffer pixels.
                val dpi = framebufferWidth.toFloat() / width.coerceAtLeast(1)
                state.input = state.input.copy(
                    dragYaw = menuBoatYawAfterDrag(state.input.dragYaw, (e.x - previous) * dpi),
                )
                previous = e.x
            }
            override fun mouseReleased(e: MouseEvent) {
                state.input = state.input.copy(dragging = false)
            }
            override fun mouseExited(e: MouseEvent) {
                // The drag stops as soon as the pointer leaves the canvas, even while the button
                // is still held.
                state.input = state.input.copy(dragging = false)
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    override fun initGL() {
        GL.createCapabilities()
        // paintGL returns early until this flag is set.
        initialized = true
    }

    fun pause() = host.pause()

    override fun paintGL() {
        if (!initialized || failed) return
        val ok = host.render(
            gl,
            state,
            framebufferWidth,
            framebufferHeight,
            System.nanoTime() / 1e9,
        )
        // Once a render returns false, paintGL skips every later frame, because nothing in this
        // class resets the flag. The failing frame's buffers are still swapped.
        failed = !ok
        swapBuffers()
    }

    /** Makes the context current once, then frees and clears the macOS drawing surface. */
    fun prepareMacContext() {
        // The empty block only makes the GL context current.
        runInContext { }
        val canvas = platformCanvas as PlatformMacOSXGLCanvas
        canvas.ds?.let {
            JAWTFunctions.JAWT_FreeDrawingSurface(it, PlatformMacOSXGLCanvas.awt.FreeDrawingSurface())
        }
        // Cleared after freeing so the surface is not freed twice; bindMacDrawingSurface assigns a
        // new one.
        canvas.ds = null
    }

    /** Acquires a fresh macOS drawing surface for this canvas. */
    fun bindMacDrawingSurface() {
        val canvas = platformCanvas as PlatformMacOSXGLCanvas
        canvas.ds = JAWTFunctions.JAWT_GetDrawingSurface(this, PlatformMacOSXGLCanvas.awt.GetDrawingSurface())
    }

    /** Context-current deletion of the GL resources; failures are ignored. */
    fun release() {
        // Skipped when initGL never ran. Any exception thrown while making the context current or
        // disposing is swallowed.
        if (initialized) runCatching { runInContext { host.dispose(); gl.dispose() } }
    }
}
