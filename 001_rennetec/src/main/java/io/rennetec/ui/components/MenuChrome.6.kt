package io.rennetec.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

private val MenuYellow = Color(0xFFFFD541)
private val MenuYellowLip = Color(0xFFE3B41A)
private val MenuNavyLip = Color(0xFF086394)
private val MenuInk = Color(0xFF06324A)

/**
 * Falls back to 1 when no scale is provided, leaving the bounce offset unscaled.
 */
private val LocalMenuScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

@Composable
fun MenuWordmark(modifier: Modifier = Modifier, animated: Boolean = true) {
    // Looping vertical bounce of the wordmark; stays at rest when not animated.
    val bounce = if (animated) {
        val infiniteTransition = rememberInfiniteTransition(label = "wordmark")
        // Reverse mode runs 0 to 7 over 1050 ms and back again, so one full bounce takes 2100 ms.
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 7f,
            animationSpec = infiniteRepeatable(
                animation = tween(1050, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "wordmarkBounce",
        ).value
    } else 0f

    // The bounce is multiplied by LocalMenuScale and negated, so at the default scale of 1 the
    // wordmark rises up to 7 dp above its rest position.
    Column(
        modifier = modifier
            .offset(y = -(bounce * LocalMenuScale.current).dp)
            // Scale lift applied around the wordmark's own center.
            .graphicsLayer {
                // sin(PI * menuPopKick) is 0 at a kick of 0 and 1 and peaks at 1 halfway, so a
                // kick of 0.5 scales the wordmark to 1.12.
                val pop = kotlin.math.sin((kotlin.math.PI * menuPopKick).toDouble()).toFloat()
                val s = 1f + 0.12f * pop  // ends at exactly 1f when pop == 0f
                scaleX = s
                scaleY = s
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Row 1: "BOAT" flanked by bolts.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Matching bolts and symmetric padding on both sides keep "BOAT" centered over
            // "BRAWL".
            WordmarkBolt()
            ArcadeStackText(
                text = "BOAT",
                face = Color.White,
                lip = MenuNavyLip,
                outline = MenuInk,
                size = msp(70),
                letterSpacing = msp(0.6f),
                modifier = Modifier.padding(horizontal = mdp(8), vertical = 0.dp),
            )
            WordmarkBolt()
        }
        // Row 2: "BRAWL" in yellow with a highlight.
        ArcadeStackText(
            text = "BRAWL",
            face = MenuYellow,
            lip = MenuYellowLip,
            outline = MenuInk,
            size = msp(66),
            letterSpacing = msp(1.6f),
            highlight = 0.18f,
        )
    }
}
