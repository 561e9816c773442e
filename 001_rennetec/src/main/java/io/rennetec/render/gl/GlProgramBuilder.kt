package io.rennetec.render.gl

private const val GL_VERTEX_SHADER = 0x8B31

private const val GL_FRAGMENT_SHADER = 0x8B30

/** Compiles and links one GLSL program for the given [GlslDialect]. */
internal object GlProgramBuilder {
    /**
     * Compiles and links one program from GLSL sources (dialect already
     * applied). Returns `null` on any compile or link failure — the specific
     * stage and the driver log line are written to stdout.
     */
    fun link(
        gl: GlApi,
        label: String,
        vertexSource: String,
        fragmentSource: String,
    ): Int? {
        // The vertex shader is compiled first; if the fragment shader then fails, the vertex
        // shader is deleted so it does not leak.
        val vertex = compile(gl, label, GL_VERTEX_SHADER, vertexSource) ?: return null
        val fragment = compile(gl, label, GL_FRAGMENT_SHADER, fragmentSource)
        if (fragment == null) {
            gl.deleteShader(vertex)
            return null
        }
        val program = gl.createProgram()
        gl.attachShader(program, vertex)
        gl.attachShader(program, fragment)
        // Attribute locations only take effect when bound before linking.
        gl.bindAttribLocation(program, 0, "aPosition")
        gl.bindAttribLocation(program, 1, "aNormal")
        gl.bindAttribLocation(program, 1, "aColor")
        gl.bindAttribLocation(program, 2, "aTexCoord")
        gl.linkProgram(program)
        // Shaders are deleted after linking; GL defers the actual deletion while they stay
        // attached to the program.
        gl.deleteShader(vertex)
        gl.deleteShader(fragment)
        if (gl.programLinked(program)) return program
        println("GL: could not link the '$label' program — ${gl.programInfoLog(program).trim()}")
        gl.deleteProgram(program)
        return null
    }

    private fun compile(gl: GlApi, label: String, type: Int, source: String): Int? {
        // Any type other than the vertex shader is labelled "fragment" in the log messages.
        val stage = if (type == GL_VERTEX_SHADER) "vertex" else "fragment"
        val shader = gl.createShader(type)
        // createShader returns 0 when it fails, so the source is never set on an invalid handle.
        if (shader == 0) {
            println("GL: could not create the '$label' $stage shader")
            return null
        }
        gl.shaderSource(shader, source)
        gl.compileShader(shader)
        if (!gl.shaderCompiled(shader)) {
            println("GL: could not compile the '$label' $stage shader — ${gl.shaderInfoLog(shader).trim()}")
            gl.deleteShader(shader)
            return null
        }
        // A successful compile can still leave warnings in the log, so a non-empty log is printed
        // as notes.
        val log = gl.shaderInfoLog(shader).trim()
        if (log.isNotEmpty()) {
            println("GL: '$label' $stage shader compiled with notes — $log")
        }
        return shader
    }
}
