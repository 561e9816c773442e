package io.rennetec.render.gpu

/**
 * Raw RGBA, four bytes per pixel with no padding: the lowest common
 * denominator every backend can upload from without a decoder of its own.
 */
class TextureData(
    val id: String,
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
) {
    init {
        require(width > 0 && height > 0) { "$id: texture is ${width}x$height" }
        // For example, a 4x2 texture needs 4 * 2 * 4 = 32 bytes; any padding or missing bytes fail
        // here.
        require(rgba.size == width * height * 4) {
            "$id: expected ${width * height * 4} bytes for ${width}x$height RGBA, got ${rgba.size}"
        }
    }
}
