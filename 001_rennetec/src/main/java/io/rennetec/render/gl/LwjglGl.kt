/*
 * Maps each `GlApi` call one-to-one onto its LWJGL GL 3.3 core function. The only state is two
 * native scratch buffers, which copy Kotlin arrays into off-heap memory for partial buffer uploads
 * and texture images. They grow on demand, are reused across calls and are freed only by
 * `dispose`. Calls must run on a thread where the intended context is current.
 */
package io.rennetec.render.gl

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import org.lwjgl.opengl.GL33C
import org.lwjgl.system.MemoryUtil

/**
 * [GlApi] over LWJGL's core-profile GL 3.3 bindings. Calls go to whichever context is current on
 * the calling thread. Partial float uploads and texture pixels pass through direct scratch
 * buffers that grow as needed; [dispose] frees them.
 */
class LwjglGl : GlApi {
    /**
     * Reused by `bufferSubData`. It is replaced only when too small and never shrinks.
     */
    private var floatScratch: FloatBuffer? = null
    /**
     * Reused by `texImage2DRgba` in the same way.
     */
    private var byteScratch: ByteBuffer? = null

    override fun createShader(type: Int): Int = GL33C.glCreateShader(type)
    override fun shaderSource(shader: Int, source: String) = GL33C.glShaderSource(shader, source)
    override fun compileShader(shader: Int) = GL33C.glCompileShader(shader)
    override fun shaderCompiled(shader: Int): Boolean =
        GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_TRUE
    override fun shaderInfoLog(shader: Int): String = GL33C.glGetShaderInfoLog(shader)
    override fun deleteShader(shader: Int) = GL33C.glDeleteShader(shader)
    override fun createProgram(): Int = GL33C.glCreateProgram()
    override fun attachShader(program: Int, shader: Int) = GL33C.glAttachShader(program, shader)
    override fun bindAttribLocation(program: Int, index: Int, name: String) =
        GL33C.glBindAttribLocation(program, index, name)
    override fun linkProgram(program: Int) = GL33C.glLinkProgram(program)
    override fun programLinked(program: Int): Boolean =
        GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_TRUE
    override fun programInfoLog(program: Int): String = GL33C.glGetProgramInfoLog(program)
    override fun deleteProgram(program: Int) = GL33C.glDeleteProgram(program)
    override fun useProgram(program: Int) = GL33C.glUseProgram(program)
    override fun uniformLocation(program: Int, name: String): Int = GL33C.glGetUniformLocation(program, name)
    override fun uniform1i(location: Int, value: Int) = GL33C.glUniform1i(location, value)
    override fun uniform1f(location: Int, value: Float) = GL33C.glUniform1f(location, value)
    override fun uniform3(location: Int, x: Float, y: Float, z: Float) = GL33C.glUniform3f(location, x, y, z)
    override fun uniform4(location: Int, x: Float, y: Float, z: Float, w: Float) =
        GL33C.glUniform4f(location, x, y, z, w)
    /**
     * Transpose is false, so the array must already be column-major.
     */
    override fun uniformMatrix4(location: Int, columnMajor: FloatArray) =
        GL33C.glUniformMatrix4fv(location, false, columnMajor)

    override fun genVertexArray(): Int = GL33C.glGenVertexArrays()
    override fun bindVertexArray(vertexArray: Int) = GL33C.glBindVertexArray(vertexArray)
    override fun deleteVertexArray(vertexArray: Int) = GL33C.glDeleteVertexArrays(vertexArray)
    override fun genBuffer(): Int = GL33C.glGenBuffers()
    override fun bindBuffer(target: Int, buffer: Int) = GL33C.glBindBuffer(target, buffer)
    override fun deleteBuffer(buffer: Int) = GL33C.glDeleteBuffers(buffer)
    /**
     * Passing only a size allocates uninitialized storage, which `bufferSubData` then fills.
     */
    override fun bufferStorage(target: Int, sizeBytes: Int, usage: Int) =
        GL33C.glBufferData(target, sizeBytes.toLong(), usage)
    override fun bufferData(target: Int, data: FloatArray, usage: Int) = GL33C.glBufferData(target, data, usage)
    override fun bufferData(target: Int, data: IntArray, usage: Int) = GL33C.glBufferData(target, data, usage)

    /**
     * Copies only the first `count` floats of `data`. A count of 0 still allocates one float and
     * uploads nothing.
     */
    override fun bufferSubData(target: Int, offsetBytes: Int, data: FloatArray, count: Int) {
        var scratch = floatScratch
        if (scratch == null || scratch.capacity() < count) {
            // The old native buffer is freed before it is replaced.
            scratch?.let(MemoryUtil::memFree)
            scratch = MemoryUtil.memAllocFloat(count.coerceAtLeast(1))
            floatScratch = scratch
        }
        // `clear` resets the position to 0. `flip` then sets the limit to `count`, so GL reads
        // exactly the floats just written.
        scratch.clear()
        scratch.put(data, 0, count).flip()
        GL33C.glBufferSubData(target, offsetBytes.toLong(), scratch)
    }

    override fun enableVertexAttribArray(index: Int) = GL33C.glEnableVertexAttribArray(index)
    override fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, strideBytes: Int, offsetBytes: Int) =
        GL33C.glVertexAttribPointer(index, size, type, normalized, strideBytes, offsetBytes.toLong())
    override fun drawArrays(mode: Int, first: Int, count: Int) = GL33C.glDrawArrays(mode, first, count)
    override fun drawElements(mode: Int, count: Int, type: Int, offsetBytes: Int) =
        GL33C.glDrawElements(mode, count, type, offsetBytes.toLong())

    override fun genTexture(): Int = GL33C.glGenTextures()
    override fun bindTexture(target: Int, texture: Int) = GL33C.glBindTexture(target, texture)
    override fun activeTexture(unit: Int) = GL33C.glActiveTexture(unit)

    override fun texImage2DRgba(width: Int, height: Int, rgba: ByteArray) {
        var scratch = byteScratch
        if (scratch == null || scratch.capacity() < rgba.size) {
            scratch?.let(MemoryUtil::memFree)
            scratch = MemoryUtil.memAlloc(rgba.size.coerceAtLeast(1))
            byteScratch = scratch
        }
        scratch.clear()
        // The whole array is copied, so `rgba` is expected to hold width × height × 4 bytes.
        scratch.put(rgba).flip()
        // Rows are tightly packed, whatever the width.
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1)
        // Only level 0 is uploaded, as RGBA8, and callers generate any mipmaps.
        GL33C.glTexImage2D(
            GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0,
            GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, scratch,
        )
    }

    override fun texParameteri(target: Int, name: Int, value: Int) = GL33C.glTexParameteri(target, name, value)
    override fun generateMipmap(target: Int) = GL33C.glGenerateMipmap(target)
    override fun deleteTexture(texture: Int) = GL33C.glDeleteTextures(texture)

    /**
     * `GL_FRAMEBUFFER` binds both the read and draw targets.
     */
    override fun bindFramebuffer(framebuffer: Int) = GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer)
    override fun viewport(x: Int, y: Int, width: Int, height: Int) = GL33C.glViewport(x, y, width, height)
    override fun scissor(x: Int, y: Int, width: Int, height: Int) = GL33C.glScissor(x, y, width, height)
    override fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) =
        GL33C.glClearColor(red, green, blue, alpha)
    override fun clear(mask: Int) = GL33C.glClear(mask)
    override fun enable(capability: Int) = GL33C.glEnable(capability)
    override fun disable(capability: Int) = GL33C.glDisable(capability)
    override fun depthMask(write: Boolean) = GL33C.glDepthMask(write)
    override fun depthFunc(function: Int) = GL33C.glDepthFunc(function)
    override fun cullFace(face: Int) = GL33C.glCullFace(face)
    override fun blendFunc(source: Int, destination: Int) = GL33C.glBlendFunc(source, destination)
    override fun blendFuncSeparate(sourceRgb: Int, destinationRgb: Int, sourceAlpha: Int, destinationAlpha: Int) =
        GL33C.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha)

    /** Frees the scratch buffers; call with the context still current, like the other releases. */
    fun dispose() {
        // Both buffers were allocated with `MemoryUtil`, so they are freed with it too. The fields
        // are then nulled so later uploads allocate fresh buffers.
        floatScratch?.let(MemoryUtil::memFree)
        byteScratch?.let(MemoryUtil::memFree)
        floatScratch = null
        byteScratch = null
    }
}
