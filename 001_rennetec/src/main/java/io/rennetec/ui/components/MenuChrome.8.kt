package io.rennetec.ui.components

// Out of the build: the wedge variant of MenuHero (its colour TK.IzunanInk exists nowhere); the kit
// in MenuChrome.kt draws the boat variant.

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp


/**
 * The menu hero bar: a wedge of [IzunanInk] running corner to corner.
 */
@Composable
fun MenuHero(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // With a 100×50 canvas the wedge runs (0,33) → (62,0) → (100,0) → (38,50) → (0,50).
            // The 0.62 and 0.38 mirror each other across the centre.
            moveTo(0f, h * 0.66f)
            lineTo(w * 0.62f, 0f)
            lineTo(w, 0f)
            lineTo(w * 0.38f, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path, color = TK.IzunanInk)
    }
}
