/*
 * Renders the menu boat offscreen on macOS and hands each frame to Compose as an image. On the
 * first render it creates a CGL context and makes it current. It then sizes a 4-sample framebuffer
 * and a single-sample resolve framebuffer to the requested size. Each render draws through the
 * host into the multisample target, blits it into the resolve target, and reads the pixels back
 * into a Skia bitmap. close tears this down in reverse order.
 */
package io.rennetec.render.gpu

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import io.rennetec.render.gl.GlMenuBoatHost
import io.rennetec.render.gl.GlMenuBoatState
import io.rennetec.render.gl.GlslDialect
import io.rennetec.render.gl.LwjglGl
import java.nio.ByteBuffer
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo
import org.lwjgl.opengl.CGL
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL12C
import org.lwjgl.opengl.GL14C
import org.lwjgl.opengl.GL30C
import org.lwjgl.opengl.GL33C
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

/**
 * Owns an offscreen CGL context and renders the menu boat into a Skia bitmap for Compose.
 */
internal class MacMenuFramebuffer {
    /**
     * Native CGL context handle; zero means none exists, which makes initialize run and close
     * return early.
     */
    private var context = 0L
    private var api: LwjglGl? = null
    private val host = GlMenuBoatHost(GlslDialect.Core330)
    /**
     * Framebuffer name passed to the host as its draw target; zero while nothing is allocated.
     */
    private var multisample = 0
    private var resolve = 0
    private var color = 0
    private var depth = 0
    private var resolvedColor = 0
    /**
     * Starts at 0, so the first render with a nonzero size always allocates buffers.
     */
    private var width = 0
    private var height = 0
    private var readback: ByteBuffer? = null
    /**
     * Heap copy of the readback buffer, kept at width * height * 4 bytes by allocate.
     */
    private var bytes = ByteArray(0)

    private fun initialize() {
        // Returns at once once a context exists, so calling initialize on every render does the
        // setup only once.
        if (context != 0L) return
        MemoryStack.stackPush().use { stack ->
            val format = stack.mallocPointer(1)
            val count = stack.mallocInt(1)
            // OpenGL profile 4.1 core, accelerated, offline renderers allowed, terminator
            val attributes = intArrayOf(
                99, 16640,
                73,
                96,
                0,
            )
            // Fails with an exception if no pixel format matches the attribute list, before any
            // context is made.
            check(CGL.CGLChoosePixelFormat(stack.ints(*attributes), format, count) == CGL.kCGLNoError) { "No CGL pixel format" }
            try {
                val output = stack.mallocPointer(1)
                check(CGL.CGLCreateContext(format[0], 0L, output) == CGL.kCGLNoError) { "Cannot create CGL context" }
                context = output[0]
            } finally {
                // The pixel format is only needed to create the context and is released whether or
                // not creation succeeded.
                CGL.CGLDestroyPixelFormat(format[0])
            }
        }
        // The context is made current only here, so later renders rely on it still being current
        // on the calling thread.
        check(CGL.CGLSetCurrentContext(context) == CGL.kCGLNoError)
        GL.createCapabilities()
        api = LwjglGl()
    }

    fun pause() = host.pause()

    fun render(state: GlMenuBoatState, wantedWidth: Int, wantedHeight: Int, time: Double): ImageBitmap {
        initialize()
        // Any size change frees and rebuilds every buffer; for example, 800x600 needs 1,920,000
        // readback bytes.
        if (width != wantedWidth || height != wantedHeight) allocate(wantedWidth, wantedHeight)
        // The host draws into the multisample framebuffer; a false result is turned into an
        // exception.
        check(host.render(api!!, state, width, height, time, multisample)) { "Menu shader compilation failed" }
        GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, multisample)
        GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, resolve)
        // Resolves the 4 samples per pixel into the single-sample target, since pixels are read
        // from that target and not the multisample one.
        GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST)
        GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, resolve)
        val buffer = readback!!
        buffer.clear()
        // Reads BGRA bytes into the native buffer, then copies them into the heap array that
        // installPixels takes.
        GL33C.glReadPixels(0, 0, width, height, GL12C.GL_BGRA, GL11C.GL_UNSIGNED_BYTE, buffer)
        buffer.get(bytes)
        return Bitmap().apply {
            // Marked opaque, so Skia ignores the alpha bytes read back.
            allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.OPAQUE))
            installPixels(bytes)
        }.asComposeImageBitmap()
    }

    private fun allocate(newWidth: Int, newHeight: Int) {
        // Deletes the objects from the previous size before new ones are made, so GL names and
        // native memory are not leaked.
        releaseBuffers()
        width = newWidth
        height = newHeight
        multisample = GL33C.glGenFramebuffers()
        GL33C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, multisample)
        color = GL33C.glGenRenderbuffers()
        GL33C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, color)
        // Color and depth both use 4 samples; the blit in render needs matching sample counts
        // inside this framebuffer.
        GL33C.glRenderbufferStorageMultisample(GL30C.GL_RENDERBUFFER, 4, GL11C.GL_RGBA8, width, height)
        GL33C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_RENDERBUFFER, color)
        depth = GL33C.glGenRenderbuffers()
        GL33C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depth)
        GL33C.glRenderbufferStorageMultisample(GL30C.GL_RENDERBUFFER, 4, GL14C.GL_DEPTH_COMPONENT24, width, height)
        GL33C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_RENDERBUFFER, depth)
        check(GL33C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) == GL30C.GL_FRAMEBUFFER_COMPLETE)

        resolve = GL33C.glGenFramebuffers()
        GL33C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, resolve)
        resolvedColor = GL33C.glGenRenderbuffers()
        GL33C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, resolvedColor)
        GL33C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL11C.GL_RGBA8, width, height)
        GL33C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_RENDERBUFFER, resolvedColor)
        check(GL33C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) == GL30C.GL_FRAMEBUFFER_COMPLETE)
        // Four bytes per pixel, matching the BGRA unsigned-byte readback.
        readback = MemoryUtil.memAlloc(width * height * 4)
        bytes = ByteArray(width * height * 4)
    }

    private fun releaseBuffers() {
        if (multisample != 0) GL33C.glDeleteFramebuffers(multisample)
        if (resolve != 0) GL33C.glDeleteFramebuffers(resolve)
        // Zero names are skipped, so this runs cleanly before any allocation.
        intArrayOf(color, depth, resolvedColor).forEach { if (it != 0) GL33C.glDeleteRenderbuffers(it) }
        multisample = 0
        resolve = 0
        color = 0
        depth = 0
        resolvedColor = 0
        readback?.let(MemoryUtil::memFree)
        readback = null
    }

    fun close() {
        // A second call, or a call before any render, does nothing.
        if (context == 0L) return
        // GL objects are freed while the context is still current; the context is unbound and
        // destroyed only after that.
        host.dispose()
        releaseBuffers()
        api?.dispose()
        GL.setCapabilities(null)
        CGL.CGLSetCurrentContext(0L)
        CGL.CGLDestroyContext(context)
        context = 0L
    }
}
