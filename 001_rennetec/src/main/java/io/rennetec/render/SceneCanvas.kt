package io.rennetec.render

import io.rennetec.render.gl.GlHud
import io.rennetec.render.gl.GlLiveScene
import io.rennetec.render.gl.GlSceneHost
import io.rennetec.render.gl.GlslDialect
import io.rennetec.render.gl.LwjglGl

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.awt.AWTGLCanvas
import org.lwjgl.opengl.awt.PlatformMacOSXGLCanvas
import org.lwjgl.system.jawt.JAWTFunctions

/**
 * The AWT-hosted GL canvas that owns the scene context and draws the shared
 * [GlLiveScene] through a [GlSceneHost] on every paint. When GL cannot start
 * (no context, or the scene drivers fail) it calls [onGlFailed], so the caller
 * draws the scene in software instead.
 */
internal class SceneCanvas(
    private val live: GlLiveScene,
    private val onGlFailed: () -> Unit = {},
) : AWTGLCanvas(sceneGlData()) {
    /**
     * Holds GL state for the scene; it is released inside this canvas's context in dispose.
     */
    private val gl = LwjglGl()
    private val host = GlSceneHost(GlslDialect.Core330)
    private var capabilitiesCreated = false

    init {
        // Translate the AWT pixel position to framebuffer pixels and hit-test
        // the shared pause-button bounds; any other primary click holds the
        // action input until release or until the pointer leaves the canvas.
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (e.button != MouseEvent.BUTTON1) return
                val bounds = GlHud.pauseBounds(framebufferWidth, framebufferHeight)
                // AWT reports mouse positions in component units while the HUD bounds are in
                // framebuffer pixels, so on a scaled display the click is multiplied by this
                // ratio. A zero width is raised to one to avoid dividing by zero.
                val scaleX = framebufferWidth.toFloat() / width.coerceAtLeast(1)
                val scaleY = framebufferHeight.toFloat() / height.coerceAtLeast(1)
                if (GlHud.contains(bounds, e.x * scaleX, e.y * scaleY)) {
                    live.requestPause()
                } else {
                    // Input may be absent, in which case a press outside the pause button does
                    // nothing.
                    live.input?.actionHeld = true
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1) live.input?.actionHeld = false
            }

            // Releasing the action here stops it from staying held when the button is let go
            // outside the canvas, since that release may never reach this listener.
            override fun mouseExited(e: MouseEvent) {
                live.input?.actionHeld = false
            }
        })
    }

    override fun initGL() {
        GL.createCapabilities()
        // paintGL and dispose check this flag, so nothing is drawn or freed before the context has
        // GL capabilities.
        capabilitiesCreated = true
    }

    /**
     * macOS only – runs the context once, then releases and clears the
     * platform canvas's drawing surface.
     */
    fun prepareMacContext() {
        // An empty run still makes the context current once, which happens before the drawing
        // surface is freed.
        runInContext { }

        val platform = platformCanvas as PlatformMacOSXGLCanvas
        platform.ds?.let { JAWTFunctions.JAWT_FreeDrawingSurface(it, PlatformMacOSXGLCanvas.awt.FreeDrawingSurface()) }
        platform.ds = null
    }

    /**
     * macOS only – acquire the JAWT drawing surface for this canvas.
     */
    fun bindMacDrawingSurface() {
        val platform = platformCanvas as PlatformMacOSXGLCanvas
        // Replaces whatever surface prepareMacContext cleared; call it after that method, or an
        // earlier surface would be overwritten without being freed.
        platform.ds = JAWTFunctions.JAWT_GetDrawingSurface(this, PlatformMacOSXGLCanvas.awt.GetDrawingSurface())
    }

    override fun render() {
        // The context is created on the first render; a machine without GL 3.3 fails here.
        try {
            super.render()
        } catch (e: RuntimeException) {
            // Only a context that never started falls back; later faults are not hidden.
            if (capabilitiesCreated) throw e
            println("GL: could not start ($e); falling back to the software renderer")
            onGlFailed()
        }
    }

    override fun paintGL() {
        // Paints that arrive before initGL skip both drawing and the buffer swap.
        if (!capabilitiesCreated) return
        if (!host.render(gl, live, framebufferWidth, framebufferHeight)) {
            onGlFailed()
            return
        }
        swapBuffers()
    }

    /** Releases the scene on the owning GL context; failures are ignored. */
    fun dispose() {
        // Without capabilities no GL resources were made, so there is nothing to release.
        if (!capabilitiesCreated) return
        runCatching {
            runInContext {
                host.dispose()
                gl.dispose()
            }
        }
    }
}
