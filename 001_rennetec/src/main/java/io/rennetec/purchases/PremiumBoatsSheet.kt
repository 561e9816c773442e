/*
 * Draws a modal offer card for premium boats and reports taps through callbacks, keeping no state
 * of its own. The caller's price, busy and message values decide which controls appear and which
 * are enabled, so the whole store flow lives outside this composable. The card's colours come from
 * the first premium boat's palette, and one clock from rememberPremiumClock drives both the shine
 * and the sparkle modifiers.
 */
package io.rennetec.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.boats.Boat
import io.rennetec.ui.components.CrownIcon
import io.rennetec.ui.components.premiumPalette
import io.rennetec.ui.components.premiumShine
import io.rennetec.ui.components.premiumSparkles
import io.rennetec.ui.components.rememberPremiumClock

/**
 * The premium boats offer over a dimmed screen: Buy (only once the store has a price), Retry
 * when it has none, Restore, the store's message and Not now.
 */
@Composable
internal fun PremiumBoatsSheet(
    price: String?,
    busy: Boolean,
    message: String?,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    testStore: Boolean,
) {
    // first() throws when Boat.premium is empty, so the sheet needs at least one premium boat.
    val palette = premiumPalette(Boat.premium.first())
    val clock = rememberPremiumClock()
    val corner = 24.dp
    val shape = RoundedCornerShape(corner)
    // The shine and sparkle modifiers take pixels, so the 24 dp corner is converted with the
    // current density; at density 2 this is 48 px, which makes the sparkles 19.2 px.
    val cornerPx = with(LocalDensity.current) { corner.toPx() }
    val buttonColors = ButtonDefaults.buttonColors(backgroundColor = palette.label, contentColor = palette.fieldTop)
    // The scrim fills the whole screen with 62% black and centres the card, whose width is capped
    // at 440 dp.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)), contentAlignment = Alignment.Center) {
        // Modifier order matters here. The outer 24 dp padding keeps the card off the screen edge,
        // the clip, gradient and border apply inside that padding, and the inner 28 dp padding
        // spaces the content away from the border.
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .padding(24.dp)
                .clip(shape)
                .background(Brush.verticalGradient(listOf(palette.fieldTop, palette.fieldBottom)))
                .border(2.dp, Brush.linearGradient(palette.border), shape)
                .premiumShine(clock, cornerPx)
                .premiumSparkles(clock, palette.sparkle, sizePx = cornerPx * 0.4f)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CrownIcon(Modifier.size(56.dp, 42.dp), palette.label)
            Text("PREMIUM BOATS", color = palette.label, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(
                Boat.premium.joinToString(" · ") { it.label } + "\nUnlock every premium hull for good.",
                color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            if (testStore) Text("TEST STORE · NO CHARGES", color = palette.sparkle, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Buy is enabled only when there is a price and no store call is running. The label
            // shows the price if there is one, otherwise CONTACTING STORE… while busy, otherwise
            // NO PRICE.
            Button(onClick = onBuy, enabled = !busy && price != null, colors = buttonColors, modifier = Modifier.fillMaxWidth()) {
                Text(if (price != null) "UNLOCK FOR $price" else if (busy) "CONTACTING STORE…" else "NO PRICE", fontWeight = FontWeight.Bold)
            }
            // Retry appears only when there is no price and nothing is running, which is exactly
            // the NO PRICE state of the button above.
            if (price == null && !busy) {
                TextButton(onClick = onRetry) { Text("RETRY PRICE", color = palette.label) }
            }
            // Restore stays visible but is disabled while busy, so it cannot start alongside
            // another store call.
            TextButton(onClick = onRestore, enabled = !busy) { Text("RESTORE PURCHASES", color = palette.label) }
            message?.let { Text(it, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center) }
            // Not now stays enabled even while busy, so the sheet can always be closed.
            TextButton(onClick = onDismiss) { Text("NOT NOW", color = Color.White.copy(alpha = 0.8f)) }
        }
    }
}
