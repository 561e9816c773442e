/*
 * Creates a hidden GLFW window only to obtain an OpenGL 3.3 core context, then renders into a 160
 * by 90 framebuffer of its own instead of the window. The framebuffer is cleared to magenta and a
 * seeded match frame is drawn into its left half as a viewport. The pixels are then read back: the
 * left half must show many colours other than magenta, and the right half nothing but magenta. The
 * finally block destroys the window and terminates GLFW even when an assertion fails.
 */
package io.rennetec.render.gl

import io.rennetec.game.GameEngine
import io.rennetec.render.ViewportRect
import io.rennetec.render.gpu.GpuSceneFactory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertTrue
import org.lwjgl.BufferUtils
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33C

/**
 * Draws a match frame through [LwjglGl] into an offscreen framebuffer. Needs an X display with
 * OpenGL 3.3 core (Mesa under Xvfb will do: `xvfb-run -a`).
 */
class GlSceneBackendTest {
    @Test
    fun matchFrameIsDrawnIntoItsViewportOnly() {
        check(GLFW.glfwInit()) { "GLFW could not start: run the tests with an X display (xvfb-run -a)" }
        GLFW.glfwDefaultWindowHints()
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE)
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3)
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3)
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE)
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE)
        // The window is tiny and hidden because nothing is drawn to it; all drawing goes to the
        // framebuffer built below.
        val window = GLFW.glfwCreateWindow(16, 16, "gl-test", 0L, 0L)
        check(window != 0L) { "no OpenGL 3.3 core context on this display" }
        try {
            GLFW.glfwMakeContextCurrent(window)
            // createCapabilities loads the GL functions for the context just made current, so it
            // must come before any GL33C call.
            GL.createCapabilities()
            val (w, h) = 160 to 90
            val target = GL33C.glGenFramebuffers()
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target)
            // Creates one renderbuffer for RGBA8 colour and one for 24-bit depth, both attached to
            // the framebuffer bound above.
            for ((format, attachment) in listOf(GL33C.GL_RGBA8 to GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_DEPTH_COMPONENT24 to GL33C.GL_DEPTH_ATTACHMENT)) {
                val buffer = GL33C.glGenRenderbuffers()
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, buffer)
                GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, format, w, h)
                GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, attachment, GL33C.GL_RENDERBUFFER, buffer)
            }
            // A magenta no scene colour uses marks what the backend must leave alone.
            GL33C.glClearColor(1f, 0f, 1f, 1f)
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT)

            val engine = GameEngine(Random(5))
            repeat(120) { engine.update(1f / 60f) }
            val frame = GpuSceneFactory().createFrame(engine.snapshot())
            val gl = LwjglGl()
            // checkNotNull fails the test if no backend can be built for this GL and dialect.
            val backend = checkNotNull(GlSceneBackend.create(gl, GlslDialect.Core330))
            // The left half, as a split-screen pane.
            backend.render(frame, w, h, target, ViewportRect(0, 0, w / 2, h))

            val pixels = BufferUtils.createByteBuffer(w * h * 4)
            GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels)
            // Packs the R, G and B bytes of pixel (x, y) into 0xRRGGBB; glReadPixels returns rows
            // bottom first, which leaves left and right unchanged.
            fun rgb(x: Int, y: Int) = (0 until 3).fold(0) { acc, c -> acc shl 8 or (pixels.get((y * w + x) * 4 + c).toInt() and 0xFF) }
            val left = (0 until h).flatMap { y -> (0 until w / 2).map { x -> rgb(x, y) } }.toSet()
            val right = (0 until h).flatMap { y -> (w / 2 until w).map { x -> rgb(x, y) } }.toSet()
            // More than 40 distinct colours means a shaded scene, not a flat fill.
            assertTrue(0xFF00FF !in left && left.size > 40, "the pane shows a lit scene, ${left.size} colours")
            assertTrue(right == setOf(0xFF00FF), "outside the pane nothing is touched")
            backend.dispose()
            gl.dispose()
        } finally {
            GLFW.glfwDestroyWindow(window)
            GLFW.glfwTerminate()
        }
    }
}
