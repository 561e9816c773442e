package io.rennetec.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath

import io.rennetec.boats.Boat

import kotlin.math.PI
import kotlin.math.sin

/** Default length of one loop of the premium clock, in milliseconds. */
private const val PREMIUM_CYCLE_MS = 3_200

/** Only this share of the clock cycle carries the sweep; the rest is a pause. */
private const val SWEEP_SHARE = 0.3f

/** Sparkle positions, as fractions of the drawn width and height. */
private val SPARKLES = listOf(
    Offset(x = 0.12f, y = 0.18f),
    Offset(x = 0.86f, y = 0.14f),
    Offset(x = 0.90f, y = 0.62f),
    Offset(x = 0.08f, y = 0.70f),
)

/**
 * The colours of the premium look for [boat]. [Boat.ImperialTide] has its own set; every other boat shares one.
 */
fun premiumPalette(boat: Boat): PremiumPalette = when (boat) {
    Boat.ImperialTide -> PremiumPalette(
        fieldTop = Color(0xFF1E1233),
        fieldBottom = Color(0xFF4B2A80),
        border = listOf(Color(0xFFEBD9FF), Color(0xFF9B5CFF), Color(0xFFF3D98B)),
        label = Color(0xFFE6D0FF),
        sparkle = Color(0xFFF1E4FF),
    )
    else -> PremiumPalette(
        fieldTop = Color(0xFF15130E),
        fieldBottom = Color(0xFF4A3A18),
        border = listOf(Color(0xFFFFE8A3), Color(0xFFC08D2E), Color(0xFFFFE8A3)),
        label = Color(0xFFFFD66B),
        sparkle = Color(0xFFFFF1C4),
    )
}

/**
 * A clock that runs linearly from 0 to 1 every [periodMs] milliseconds and repeats forever; the premium effects
 * below are driven by it.
 */
@Composable
fun rememberPremiumClock(periodMs: Int = PREMIUM_CYCLE_MS): State<Float> {
    // The label names the transition in animation tooling and does not affect timing.
    val transition = rememberInfiniteTransition(label = "premium")
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = periodMs, easing = LinearEasing)),
        label = "premiumClock",
    )
}

/**
 * A diagonal light that crosses the surface once per cycle and then goes still.
 *
 * Drawn over the content and clipped to a rounded rectangle with [cornerRadiusPx] corners. The sweep only travels
 * for [SWEEP_SHARE] of the cycle; for the rest nothing is drawn over the content.
 */
fun Modifier.premiumShine(
    clock: State<Float>,
    cornerRadiusPx: Float,
    strength: Float = 0.34f,
): Modifier = drawWithContent {
    drawContent()
    // Dividing by SWEEP_SHARE maps the first 30% of the clock onto 0..1 for the sweep. At clock
    // 0.15 the progress is 0.5, and from clock 0.3 on it is 1 or more, so the pause begins.
    val progress = clock.value / SWEEP_SHARE
    // Returning here draws nothing extra while the clock is in the pause.
    if (progress >= 1f) return@drawWithContent

    val band = size.width * 0.4f
    // The band centre moves from -band to width + band, so the light starts and ends fully off the
    // surface. At width 100 the band is 40 and the centre runs from -40 to 140.
    val center = -band + (size.width + band * 2f) * progress
    // The clip path is rebuilt on every draw so it follows the current size and cornerRadiusPx.
    val clip = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(cornerRadiusPx)))
    }
    // The gradient rectangle covers the whole draw area, and this clip keeps the light off the
    // rounded corners.
    clipPath(clip, clipOp = ClipOp.Intersect) {
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = strength), Color.Transparent),
                start = Offset(center - band, 0f),
                end = Offset(center + band, size.height),
            ),
        )
    }
}

/**
 * Small four-pointed stars at [SPARKLES], drawn over the content.
 *
 * Each star twinkles twice per [clock] cycle with a phase of its own; its size and alpha follow the twinkle, and it
 * is skipped while the twinkle is below 0.15.
 */
fun Modifier.premiumSparkles(
    clock: State<Float>,
    color: Color,
    sizePx: Float,
): Modifier = drawWithContent {
    drawContent()
    val t = clock.value
    for ((index, spot) in SPARKLES.withIndex()) {
        // The clock term t * 2 gives two full sine periods per cycle. The index * 0.37 term
        // offsets each star by about a third of a period, so the stars never peak together. The
        // result stays in 0..1.
        val twinkle = 0.5f + 0.5f * sin((t * 2f + index * 0.37f) * 2f * PI.toFloat())
        // Stars are dropped near the trough of the twinkle instead of being drawn almost
        // invisible. At 0.15 the radius would be 0.66 of sizePx.
        if (twinkle < 0.15f) continue
        drawStar(
            center = Offset(spot.x * size.width, spot.y * size.height),
            radius = sizePx * (0.6f + 0.4f * twinkle),
            color = color.copy(alpha = twinkle),
        )
    }
}

/**
 * A filled crown: a five-point outline, a band below it and a round stone on the two outer peaks and the middle one.
 */
@Composable
fun CrownIcon(modifier: Modifier, color: Color) {
    // The draw block is rebuilt only when the colour changes.
    val onDraw: DrawScope.() -> Unit = remember(color) {
        {
            val w = size.width
            val h = size.height
            drawPath(
                path = Path().apply {
                    moveTo(w * 0.08f, h * 0.78f)
                    // The outline runs from the bottom left up through the outer left peak, the
                    // inner valleys and the middle peak, then down to the bottom right.
                    lineTo(w * 0.02f, h * 0.26f)
                    lineTo(w * 0.30f, h * 0.50f)
                    lineTo(w * 0.50f, h * 0.10f)
                    lineTo(w * 0.70f, h * 0.50f)
                    lineTo(w * 0.98f, h * 0.26f)
                    lineTo(w * 0.92f, h * 0.78f)
                    close()
                },
                color = color,
            )
            // The band under the crown.
            drawRect(color = color, topLeft = Offset(w * 0.08f, h * 0.84f), size = Size(w * 0.84f, h * 0.12f))
            // A stone on each outer peak and on the middle one.
            for (peak in listOf(Offset(w * 0.02f, h * 0.26f), Offset(w * 0.50f, h * 0.10f), Offset(w * 0.98f, h * 0.26f))) {
                // The stone radius scales with width only, so a tall, narrow icon keeps small
                // stones.
                drawCircle(color = color, radius = w * 0.07f, center = peak)
            }
        }
    }
    Canvas(modifier, onDraw)
}

/** A four-pointed star around [center]; the inner corners sit at 0.28 of [radius] on each axis. */
private fun DrawScope.drawStar(center: Offset, radius: Float, color: Color) {
    // The inner corners sit on the diagonals at 0.28 of the radius, which gives the star its thin
    // points.
    val waist = radius * 0.28f
    drawPath(
        path = Path().apply {
            moveTo(center.x, center.y - radius)
            lineTo(center.x + waist, center.y - waist)
            lineTo(center.x + radius, center.y)
            lineTo(center.x + waist, center.y + waist)
            lineTo(center.x, center.y + radius)
            lineTo(center.x - waist, center.y + waist)
            lineTo(center.x - radius, center.y)
            lineTo(center.x - waist, center.y - waist)
            close()
        },
        color = color,
    )
}
