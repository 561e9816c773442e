/*
 * Composes a boat's cover card clipped to 12 dp corners. Premium boats get their palette's
 * vertical gradient field, a gradient border, sparkles and shine; other boats get a gradient from
 * MenuNavyLip to MenuInk. The centre shows the software preview when a model exists, else the boat
 * glyph at 80% of the height in the accent colour.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.rennetec.boats.Boat
import io.rennetec.boats.BoatModels
import io.rennetec.ui.components.MenuGlyph
import io.rennetec.ui.components.MenuGlyphIcon
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.premiumPalette
import io.rennetec.ui.components.premiumShine
import io.rennetec.ui.components.premiumSparkles
import io.rennetec.ui.components.rememberPremiumClock

/**
 * Still cover card of a boat: its model (else its hull glyph in the boat's accent colour) on a dark
 * field, or on the premium field with shine and sparkles for premium boats.
 */
@Composable
fun MenuBoatCard(boat: Boat, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    val card = if (boat.premium) {
        val palette = premiumPalette(boat)
        val clock = rememberPremiumClock()
        // The corner radius in pixels for the current density. The sparkles get half of it and the
        // shine all of it.
        val corner = with(LocalDensity.current) { 12.dp.toPx() }
        modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(palette.fieldTop, palette.fieldBottom)))
            .border(2.dp, Brush.linearGradient(palette.border), shape)
            .premiumSparkles(clock, palette.sparkle, corner * 0.5f)
            .premiumShine(clock, corner)
    } else {
        modifier.clip(shape).background(Brush.verticalGradient(listOf(MenuNavyLip, MenuInk)))
    }
    Box(card, contentAlignment = Alignment.Center) {
        val model = BoatModels.get(boat)
        // Calls the software preview directly, skipping the GL path, with animate off. It draws
        // once at its start yaw and redraws only after drags or flicks turn the boat.
        if (model != null) MenuBoatTurntablePreview(model, Modifier.fillMaxSize(), animate = false)
        else MenuGlyphIcon(MenuGlyph.Boat, Modifier.fillMaxHeight(0.8f).aspectRatio(1f), Color(boat.accentArgb))
    }
}
