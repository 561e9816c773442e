/*
 * Converts a row-major ARGB int array into a Skia bitmap for Compose by writing each pixel's four
 * bytes, lowest byte first.
 */
package io.rennetec.render.gpu

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

/** Copies ARGB into Skia's N32 format. */
internal fun menuBoatArgbImage(width: Int, height: Int, argb: IntArray): ImageBitmap {
    // Unpremultiplied, so color channels are stored as given, whatever the alpha is.
    val bitmap = Bitmap().apply { allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL)) }
    val bytes = ByteArray(width * height * 4)
    var o = 0
    var row = 0
    repeat(height) {
        repeat(width) { x ->
            val c = argb[row + x]
            // For 0xFF112233, the bytes written are 0x33, 0x22, 0x11, 0xFF.
            bytes[o++] = c.toByte()
            bytes[o++] = (c ushr 8).toByte()
            bytes[o++] = (c ushr 16).toByte()
            bytes[o++] = (c ushr 24).toByte()
        }
        // Moves the row offset forward so that argb[row + x] addresses the next row.
        row += width
    }
    bitmap.installPixels(bytes)
    return bitmap.asComposeImageBitmap()
}
