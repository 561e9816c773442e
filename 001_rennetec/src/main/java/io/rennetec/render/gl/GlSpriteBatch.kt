package io.rennetec.render.gl

import io.rennetec.ui.hud.HudBitmap

/**
 * A minimal upright-quad batcher for the GL HUD pass: pixel-space
 * position+UV+color vertices, 2D RGBA textures per name, buffered vertices
 * flushed per texture. Frame protocol: [begin] → [draw]/[drawText] → [end].
 */
class GlSpriteBatch private constructor(
    private val gl: GlApi,
    private val program: Int,
    private val vertexArray: Int,
    private val vertexBuffer: Int,
    private val viewportUniform: Int,
    private val samplerUniform: Int,
) {
    /**
     * Fixed capacity of MAX_QUADS quads; draw() flushes early when full, so any number of quads is
     * allowed.
     */
    private val vertices = FloatArray(FLOATS_PER_QUAD * MAX_QUADS)
    private var cursor = 0
    /**
     * 0 means no texture yet; flush() skips drawing then.
     */
    private var boundTexture = 0
    private var viewportWidth = 1f
    private var viewportHeight = 1f
    private val textures = LinkedHashMap<String, Int>()

    /**
     * The named 2D texture, created (and mipmapped) from [bitmap] on first
     * request. The same texture is reused for that name until
     * [removeTexture] or [dispose].
     */
    fun texture(name: String, bitmap: HudBitmap): Int = textures.getOrPut(name) {
        val texture = gl.genTexture()
        gl.bindTexture(GL_TEXTURE_2D, texture)
        gl.texImage2DRgba(bitmap.width, bitmap.height, bitmap.argb.toRgbaBytes())
        // Trilinear filtering needs the mip chain built below.
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        // Clamping stops edge texels bleeding from the opposite side when filtered.
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        gl.generateMipmap(GL_TEXTURE_2D)
        texture
    }

    fun removeTexture(name: String) {
        textures.remove(name)?.let { gl.deleteTexture(it) }
    }

    /** Open a frame for a target of [widthPixels] × [heightPixels] pixels. */
    fun begin(widthPixels: Int, heightPixels: Int) {
        // Kept at least 1 so the shader's viewport division never sees zero.
        viewportWidth = widthPixels.coerceAtLeast(1).toFloat()
        viewportHeight = heightPixels.coerceAtLeast(1).toFloat()
        cursor = 0
        boundTexture = 0
        gl.useProgram(program)
        gl.uniform4(viewportUniform, viewportWidth, viewportHeight, 0f, 0f)
        // The sampler reads unit 0, matching the activeTexture call below.
        gl.uniform1i(samplerUniform, 0)
        gl.activeTexture(GL_TEXTURE0)
        gl.bindVertexArray(vertexArray)
        // Force the sprite pass's own depth/cull state so the HUD can never be
        // depth-tested away or culled.
        gl.disable(GL_DEPTH_TEST)
        gl.depthMask(false)
        gl.disable(GL_CULL_FACE)
        gl.enable(GL_BLEND)
        // Alpha is blended like colour, so the target's alpha also picks up the blend.
        gl.blendFuncSeparate(
            GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
            GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
        )
    }

    fun draw(
        texture: Int,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        u0: Float = 0f,
        v0: Float = 0f,
        u1: Float = 1f,
        v1: Float = 1f,
        argb: Int = 0xFFFFFFFF.toInt(),
    ) {
        // Empty or inverted quads are dropped before they can trigger a flush.
        if (width <= 0f || height <= 0f) return
        // A texture change or a full buffer flushes the quads so far, since each draw call uses
        // one texture.
        if (texture != boundTexture || cursor + FLOATS_PER_QUAD > vertices.size) {
            flush()
            boundTexture = texture
        }
        // Unpacks ARGB into 0..1 channels; the white default leaves the texture unchanged.
        val red = ((argb ushr 16) and 0xFF) / 255f
        val green = ((argb ushr 8) and 0xFF) / 255f
        val blue = (argb and 0xFF) / 255f
        val alpha = ((argb ushr 24) and 0xFF) / 255f
        val right = x + width
        val bottom = y + height
        // Two triangles share the top-left and bottom-right corners, six vertices per quad with no
        // index buffer.
        vertex(x, y, u0, v0, red, green, blue, alpha)
        vertex(x, bottom, u0, v1, red, green, blue, alpha)
        vertex(right, bottom, u1, v1, red, green, blue, alpha)
        vertex(x, y, u0, v0, red, green, blue, alpha)
        vertex(right, bottom, u1, v1, red, green, blue, alpha)
        vertex(right, y, u1, v0, red, green, blue, alpha)
    }

    /**
     * Left-to-right text from the shared [GlHudFont] atlas: glyphs 0.62 of
     * [height] tall, advancing 0.52 × [height] per character, centred
     * vertically in [height] so [y] is the top of the line box.
     */
    fun drawText(atlas: Int, text: String, x: Float, y: Float, height: Float, argb: Int) {
        val glyphHeight = height * 0.62f
        // Glyph width is 5/7 of glyph height, about 0.443 of line height, narrower than the 0.52
        // advance, leaving a gap.
        val glyphWidth = glyphHeight * 0.71428573f
        val advance = height * 0.52f
        val glyphY = y + (height - glyphHeight) * 0.5f
        var cursorX = x
        text.forEach { character ->
            val glyph = GlHudFont.glyph(character)
            if (!glyph.blank) {
                draw(atlas, cursorX, glyphY, glyphWidth, glyphHeight,
                    glyph.u0, glyph.v0, glyph.u1, glyph.v1, argb)
            }
            // Blank glyphs still advance, so spaces keep their width.
            cursorX += advance
        }
    }

    /** Flush the open frame, unbind the vertex array and re-enable depth writes. */
    fun end() {
        // Quads still buffered are drawn here; skipping end() loses them.
        flush()
        gl.bindVertexArray(0)
        // Restores depth writes for the next scene pass; begin() turned them off.
        gl.depthMask(true)
    }

    private fun vertex(x: Float, y: Float, u: Float, v: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        // Order matches the attribute layout: position, colour, then UV.
        vertices[cursor] = x
        vertices[cursor + 1] = y
        vertices[cursor + 2] = red
        vertices[cursor + 3] = green
        vertices[cursor + 4] = blue
        vertices[cursor + 5] = alpha
        vertices[cursor + 6] = u
        vertices[cursor + 7] = v
        cursor += FLOATS_PER_VERTEX
    }

    private fun flush() {
        // Quads drawn with texture 0 are dropped.
        if (cursor == 0 || boundTexture == 0) {
            cursor = 0
            return
        }
        gl.bindTexture(GL_TEXTURE_2D, boundTexture)
        gl.bindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
        // Uploads only the used floats; the store was allocated once at full capacity in create().
        gl.bufferSubData(GL_ARRAY_BUFFER, 0, vertices, cursor)
        gl.drawArrays(GL_TRIANGLES, 0, cursor / FLOATS_PER_VERTEX)
        cursor = 0
    }

    fun dispose() {
        textures.values.forEach { gl.deleteTexture(it) }
        textures.clear()
        gl.deleteBuffer(vertexBuffer)
        gl.deleteVertexArray(vertexArray)
        gl.deleteProgram(program)
    }

    companion object {
        private const val STRIDE_BYTES = FLOATS_PER_VERTEX * Float.SIZE_BYTES

        fun create(gl: GlApi, dialect: GlslDialect): GlSpriteBatch? {
            val program = GlProgramBuilder.link(
                gl, "sprite", GlShaders.spriteVertex(dialect), GlShaders.spriteFragment(dialect),
            ) ?: return null
            val vertexArray = gl.genVertexArray()
            gl.bindVertexArray(vertexArray)
            val vertexBuffer = gl.genBuffer()
            gl.bindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
            // Fixed storage size; draw() never writes past it because it flushes first.
            gl.bufferStorage(GL_ARRAY_BUFFER, FLOATS_PER_QUAD * MAX_QUADS * Float.SIZE_BYTES, GL_DYNAMIC_DRAW)
            // layout: location 0 = vec2 position, 1 = vec4 color, 2 = vec2 uv
            gl.enableVertexAttribArray(0)
            gl.vertexAttribPointer(0, 2, GL_FLOAT, false, STRIDE_BYTES, 0)
            gl.enableVertexAttribArray(1)
            // Byte offsets follow the 8-float vertex: colour after 2 position floats, UV after 6.
            gl.vertexAttribPointer(1, 4, GL_FLOAT, false, STRIDE_BYTES, 2 * Float.SIZE_BYTES)
            gl.enableVertexAttribArray(2)
            gl.vertexAttribPointer(2, 2, GL_FLOAT, false, STRIDE_BYTES, 6 * Float.SIZE_BYTES)
            // Unbinds so later vertex array calls can't change this batch's layout.
            gl.bindVertexArray(0)
            return GlSpriteBatch(
                gl, program, vertexArray, vertexBuffer,
                gl.uniformLocation(program, "uViewport"),
                gl.uniformLocation(program, "uSprite"),
            )
        }
    }
}

// location 0 = vec2 position, 1 = vec4 color, 2 = vec2 uv.
internal const val FLOATS_PER_VERTEX = 8
internal const val VERTICES_PER_QUAD = 6
/**
 * 8 floats times 6 vertices gives 48 floats per quad, 24,576 for the whole buffer.
 */
internal const val FLOATS_PER_QUAD = FLOATS_PER_VERTEX * VERTICES_PER_QUAD
// Quads buffered before a forced flush.
internal const val MAX_QUADS = 512

/** Convert ARGB pixels to the RGBA byte order GL textures expect. */
internal fun IntArray.toRgbaBytes(): ByteArray {
    val out = ByteArray(size * 4)
    for (i in indices) {
        val argb = this[i]
        // ARGB moves to R,G,B,A bytes; the alpha byte goes last.
        out[i * 4] = (argb ushr 16 and 0xFF).toByte()
        out[i * 4 + 1] = (argb ushr 8 and 0xFF).toByte()
        out[i * 4 + 2] = (argb and 0xFF).toByte()
        out[i * 4 + 3] = (argb ushr 24 and 0xFF).toByte()
    }
    return out
}
