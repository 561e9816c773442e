/*
 * Turns encoded image bytes into a TextureData of packed RGBA bytes: ImageIO decodes them, Java2D
 * scales the result bilinearly into an ARGB image, and each pixel is split into four bytes. The
 * suspend wrapper only moves this work onto the Default dispatcher.
 */
package io.rennetec.render.gltf

import io.rennetec.render.gpu.TextureData
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a PNG or JPEG off the caller's thread into RGBA, scaled down so its longer edge is at
 * most [maxEdge]; null when the bytes do not decode.
 */
suspend fun decodeImageAsync(bytes: ByteArray, mimeType: String, id: String, maxEdge: Int): TextureData? =
    withContext(Dispatchers.Default) { decodeImage(bytes, id, maxEdge) }

internal fun decodeImage(bytes: ByteArray, id: String, maxEdge: Int): TextureData? {
    // An exception from ImageIO and a null result, which means no reader fits the bytes, both give
    // null.
    val source = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
    // The image is never enlarged: 4096×2048 with maxEdge 1024 scales by 0.25 to 1024×512, and
    // each edge stays at least 1.
    val scale = minOf(1f, maxEdge.toFloat() / maxOf(source.width, source.height))
    val w = (source.width * scale).toInt().coerceAtLeast(1)
    val h = (source.height * scale).toInt().coerceAtLeast(1)
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(source, 0, 0, w, h, null)
        dispose()
    }
    val rgba = ByteArray(w * h * 4)
    // toByte keeps the low eight bits, so each shift picks out one ARGB channel, and the channels
    // are stored in R, G, B, A order.
    image.getRGB(0, 0, w, h, null, 0, w).forEachIndexed { i, argb ->
        rgba[i * 4] = (argb shr 16).toByte()
        rgba[i * 4 + 1] = (argb shr 8).toByte()
        rgba[i * 4 + 2] = argb.toByte()
        rgba[i * 4 + 3] = (argb ushr 24).toByte()
    }
    return TextureData(id, w, h, rgba)
}
