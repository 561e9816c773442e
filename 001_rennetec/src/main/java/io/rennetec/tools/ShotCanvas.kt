package io.rennetec.tools

import io.rennetec.render.gl.GlLiveScene
import io.rennetec.render.gl.GlSceneHost
import io.rennetec.render.gl.GlslDialect
import io.rennetec.render.gl.LwjglGl
import java.awt.image.BufferedImage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL33C
import org.lwjgl.opengl.awt.AWTGLCanvas
import org.lwjgl.opengl.awt.GLData
import org.lwjgl.system.MemoryUtil

/**
 * An offscreen-capture GL canvas: renders [live] until the frame shows a real picture, then
 * hands it over through [captured] (or a reason through [failure]) and releases [done].
 */
class ShotCanvas(
    private val live: GlLiveScene,
    private val captured: AtomicReference<BufferedImage?>,
    private val failure: AtomicReference<String?>,
    private val done: CountDownLatch,
) : AWTGLCanvas(
    GLData().apply {
        profile = GLData.Profile.CORE
        majorVersion = 3
        minorVersion = 3
        depthSize = 24
        samples = 4
        doubleBuffer = true
    },
) {
    private val gl = LwjglGl()

    private val host = GlSceneHost(GlslDialect.Core330)

    private var frames = 0

    override fun initGL() {
        GL.createCapabilities()
        println("gl-shot: ${GL33C.glGetString(GL33C.GL_VERSION)} / ${GL33C.glGetString(GL33C.GL_RENDERER)}")
    }

    override fun paintGL() {
        // Once the latch is released, later repaints draw nothing, so the capture is never
        // overwritten.
        if (done.count == 0L) return
        val w = framebufferWidth
        val h = framebufferHeight
        // The whole renderer is one call; false means the backend could not start at all.
        val draw = host.render(gl, live, w, h)
        if (!draw) {
            failure.set("the GL scene backend refused to initialise; see the log above")
            done.countDown()
            return
        }
        frames++
        // A few frames of settling, then judge: more than a handful of colours.
        if (frames >= 4) {
            val image = readFramebuffer(w, h)
            val colours = distinctColours((image))
            when {
                // Twenty-four or more distinct colours counts as a real picture.
                colours >= 24 -> {
                    captured.set(image)
                    done.countDown()
                }
                // After forty frames the capture gives up, so the latch is always released.
                frames >= 40 -> {
                    // Still a flat image: capture it anyway, so the failure comes with a frame.
                    captured.set(image)
                    failure.set(
                        "after $frames frames the image still has $colours distinct colours — " +
                            "the renderer drew nothing",
                    )
                    done.countDown()
                }
            }
        }
        // Swapping comes after the read, so glReadPixels sees the frame just rendered.
        swapBuffers()
    }

    private fun readFramebuffer(w: Int, h: Int): BufferedImage {
        // Four bytes per pixel, e.g. 460×90 needs 165,600 bytes; freed in finally even if the read
        // throws.
        val buf = MemoryUtil.memAlloc(w * h * 4)
        try {
            // Alignment 1 keeps rows tightly packed, so each row starts at exactly w*4 bytes.
            GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 1)
            GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, buf)
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until h) {
                // Rows are flipped so row 0 of the image is the top of the frame.
                val src = (h - 1 - y) * w * 4 // the GL origin is bottom-left
                for (x in 0 until w) {
                    val i = src + x * 4
                    val r = buf.get(i).toInt() and 0xff
                    val g = buf.get(i + 1).toInt() and 0xff
                    val b = buf.get(i + 2).toInt() and 0xff
                    // Alpha is dropped; the image type is RGB only.
                    img.setRGB(x, y, (r shl 16) or (g shl 8) or b)
                }
            }
            return img
        } finally {
            MemoryUtil.memFree(buf)
        }
    }
}
