/*
 * Declares the GL entry points the renderer needs as a plain Kotlin interface, so drawing code
 * calls GL through an object it is given. Enums are passed as raw Ints, such as the values in
 * GlConstants. Calls follow GL's bound-object model: most methods act on whatever buffer, texture,
 * vertex array or program was last bound or used, so callers must bind first and then set data or
 * draw.
 */
package io.rennetec.render.gl

/**
 * The OpenGL calls the GL backends make, so the scene, sprite and program code stay free of a
 * binding; [LwjglGl] implements them over LWJGL. Names follow the GL functions; object handles
 * are Ints and byte sizes and offsets are Ints.
 */
interface GlApi {
    // Shaders and programs.
    fun createShader(type: Int): Int
    fun shaderSource(shader: Int, source: String)
    fun compileShader(shader: Int)
    /**
     * Reports the compile status after compileShader; when it is false, shaderInfoLog gives the
     * reason.
     */
    fun shaderCompiled(shader: Int): Boolean
    fun shaderInfoLog(shader: Int): String
    fun deleteShader(shader: Int)
    fun createProgram(): Int
    fun attachShader(program: Int, shader: Int)
    fun bindAttribLocation(program: Int, index: Int, name: String)
    /**
     * Locations set with bindAttribLocation take effect only at link time, so they must be set
     * before this call.
     */
    fun linkProgram(program: Int)
    fun programLinked(program: Int): Boolean
    fun programInfoLog(program: Int): String
    fun deleteProgram(program: Int)
    fun useProgram(program: Int)
    /**
     * Returns -1 when the program has no active uniform of that name, and GL silently ignores
     * uniform writes to location -1.
     */
    fun uniformLocation(program: Int, name: String): Int
    /**
     * Uniform setters write to the program most recently selected with useProgram.
     */
    fun uniform1i(location: Int, value: Int)
    fun uniform1f(location: Int, value: Float)
    fun uniform3(location: Int, x: Float, y: Float, z: Float)
    fun uniform4(location: Int, x: Float, y: Float, z: Float, w: Float)
    /**
     * Takes 16 floats in column-major order, the layout GL stores matrices in.
     */
    fun uniformMatrix4(location: Int, columnMajor: FloatArray)

    // Buffers and vertex arrays.
    fun genVertexArray(): Int
    fun bindVertexArray(vertexArray: Int)
    fun deleteVertexArray(vertexArray: Int)
    fun genBuffer(): Int
    fun bindBuffer(target: Int, buffer: Int)
    fun deleteBuffer(buffer: Int)
    /** Allocates [sizeBytes] of uninitialised storage for the bound buffer (glBufferData). */
    fun bufferStorage(target: Int, sizeBytes: Int, usage: Int)
    /**
     * Replaces the entire data store of the buffer bound to target with the array's contents.
     */
    fun bufferData(target: Int, data: FloatArray, usage: Int)
    fun bufferData(target: Int, data: IntArray, usage: Int)
    /** Writes the first [count] floats of [data] at [offsetBytes]. */
    fun bufferSubData(target: Int, offsetBytes: Int, data: FloatArray, count: Int)
    fun enableVertexAttribArray(index: Int)
    /**
     * Reads from the buffer bound to GL_ARRAY_BUFFER at call time and records it in the bound
     * vertex array; for xyz plus uv floats the stride is 5 × 4 = 20 bytes.
     */
    fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, strideBytes: Int, offsetBytes: Int)
    fun drawArrays(mode: Int, first: Int, count: Int)
    /**
     * Indices come from the element buffer bound in the current vertex array; with GL_UNSIGNED_INT
     * the sixth index starts at byte offset 20.
     */
    fun drawElements(mode: Int, count: Int, type: Int, offsetBytes: Int)

    // Textures.
    fun genTexture(): Int
    fun bindTexture(target: Int, texture: Int)
    /**
     * The unit is GL_TEXTURE0 plus an index, so GL_TEXTURE1 directs later bindTexture calls to the
     * second unit.
     */
    fun activeTexture(unit: Int)
    /** Uploads tightly packed RGBA8 pixels to the bound 2D texture. */
    fun texImage2DRgba(width: Int, height: Int, rgba: ByteArray)
    fun texParameteri(target: Int, name: Int, value: Int)
    fun generateMipmap(target: Int)
    fun deleteTexture(texture: Int)

    // Target and fixed-function state.
    /** Binds [framebuffer] as GL_FRAMEBUFFER; 0 is the default target. */
    fun bindFramebuffer(framebuffer: Int)
    fun viewport(x: Int, y: Int, width: Int, height: Int)
    /**
     * Like viewport, this takes a bottom-left origin, which is what ViewportRect.glY converts a
     * top-left rectangle to.
     */
    fun scissor(x: Int, y: Int, width: Int, height: Int)
    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float)
    fun clear(mask: Int)
    fun enable(capability: Int)
    fun disable(capability: Int)
    fun depthMask(write: Boolean)
    fun depthFunc(function: Int)
    fun cullFace(face: Int)
    fun blendFunc(source: Int, destination: Int)
    fun blendFuncSeparate(sourceRgb: Int, destinationRgb: Int, sourceAlpha: Int, destinationAlpha: Int)
}
