package io.rennetec.ui.components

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
 * Scale factor applied to the menu chrome's offsets and strokes.
 */
internal val LocalMenuScale: ProvidableCompositionLocal<Float> =
    staticCompositionLocalOf { 1f }

/**
 * Italic black text stacked in layers: a dropped lip, a ring of outline copies,
 * a faint white highlight and the face on top.
 */
@Composable
private fun ArcadeStackText(
    text: String,
    face: Color,
    lip: Color,
    outline: Color,
    size: TextUnit,
    letterSpacing: TextUnit,
    modifier: Modifier = Modifier,
    highlight: Float = 0.38f,
) {
    val scale = LocalMenuScale.current
    val stroke = 5.8f * scale
    // At scale 1 the lip drops 8.5dp, past the deepest outline copy at about 7.83dp, so roughly
    // 0.67dp of lip shows below the ring.
    val drop = 8.5f * scale
    // Eight neighbours sit at stroke distance, plus three at 1.35 × stroke to the left, right and
    // below. At scale 1 that is 5.8dp and about 7.83dp, so the outline is thickest sideways and
    // underneath.
    val outlineOffsets = arrayOf(
        -stroke to 0f, stroke to 0f, 0f to -stroke, 0f to stroke,
        -stroke to -stroke, -stroke to stroke, stroke to -stroke, stroke to stroke,
        -stroke * 1.35f to 0f, stroke * 1.35f to 0f, 0f to stroke * 1.35f,
    )
    // Box paints its children in order, so the layers must stay lip, outline, highlight, face.
    // Reordering would cover the face.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier.offset(y = drop.dp),
            color = lip,
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
        outlineOffsets.forEach { (dx, dy) ->
            Text(
                text = text,
                modifier = Modifier.offset(x = dx.dp, y = dy.dp),
                color = outline,
                fontSize = size,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black,
                letterSpacing = letterSpacing,
            )
        }
        // The highlight is nudged up and left under the face, so only a thin edge of it shows.
        Text(
            text = text,
            modifier = Modifier.offset(x = (-1.4f * scale).dp, y = (-2.2f * scale).dp),
            color = Color.White.copy(alpha = highlight),
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
        Text(
            text = text,
            color = face,
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
    }
}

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
