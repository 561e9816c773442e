@file:JvmName("GlSpriteBatchKt")

package io.rennetec.render.gl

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
