package io.rennetec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Compose wrapper around [QrCode]. Draws [dark] modules on a [light] square,
 * centred in the available space; draws nothing if [text] can't be encoded.
 */
@Composable
fun QrCodeImage(
    text: String,
    modifier: Modifier = Modifier,
    dark: Color = Color.Black,
    light: Color = Color.White,
) {
    // Any encoding failure is caught and turned into null, so an unencodable text leaves the
    // canvas blank instead of crashing composition.
    val code = remember(text) { runCatching { QrCode.encodeText(text) }.getOrNull() }
    if (code == null) return
    // Keyed on the code and both colours so the draw lambda is rebuilt only when one of them
    // changes.
    val draw = remember(code, light, dark) {
        { scope: DrawScope ->
            val quiet = 4 // modules of quiet margin around the code
            val cells = code.size + quiet * 2
            // Module size comes from the shorter side so the whole square fits; e.g. a 21-module
            // code plus 8 quiet modules is 29 cells, so a 290×400 canvas gives 10 px per cell.
            val cell = minOf(scope.size.width, scope.size.height) / cells
            // Leftover space is split evenly so the square stays centred on the longer axis.
            val originX = (scope.size.width - cell * cells) / 2f
            val originY = (scope.size.height - cell * cells) / 2f
            // The light square covers the quiet margin too, so the code stays readable on any
            // background.
            scope.drawRect(
                color = light,
                topLeft = Offset(originX, originY),
                size = Size(cell * cells, cell * cells),
            )
            for (y in 0 until code.size) {
                for (x in 0 until code.size) {
                    if (code.isDark(x, y)) {
                        scope.drawRect(
                            color = dark,
                            topLeft = Offset(originX + (x + quiet) * cell, originY + (y + quiet) * cell),
                            size = Size(cell + 0.5f, cell + 0.5f), // slight overlap hides seams
                        )
                    }
                }
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}

/** A QR symbol as a square of modules, encoded by zxing. */
class QrCode private constructor(private val matrix: com.google.zxing.qrcode.encoder.ByteMatrix) {
    val size: Int get() = matrix.width

    fun isDark(x: Int, y: Int): Boolean = matrix.get(x, y).toInt() == 1

    companion object {
        fun encodeText(text: String): QrCode = QrCode(Encoder.encode(text, ErrorCorrectionLevel.M).matrix)
    }
}
