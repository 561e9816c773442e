/*
 * Helpers for the game screen: tint lookup for kart cosmetic slots, text and time helpers for
 * brawl labels, and a pill-shaped label composable. racePaintTint turns a RacerPaintSlot into a
 * region key, reads the picked palette id from KartUiState.racePaint, and turns that palette entry
 * into a Color.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.ui.components.Badge
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.harborPanel
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.theme.TurboColors

/** Race cosmetic slots that can carry a paint tint. */
private sealed class RacerPaintSlot {
    object Body : RacerPaintSlot()
    /**
     * Wheel carries its index so each wheel gets its own region key from raceWheelRegionKey and
     * can be painted separately.
     */
    data class Wheel(val index: Int) : RacerPaintSlot()
    object Adornment : RacerPaintSlot()
}

/** Looks up the picked hex palette color for a cosmetic slot, or null if none is set. */
private fun racePaintTint(slot: RacerPaintSlot, state: KartUiState, palette: List<String>): Color? {
    // Each slot kind maps to one racePaint key. Because the when covers the sealed class
    // exhaustively, a new slot subtype needs a branch here. A missing entry returns null before
    // any palette lookup.
    val id = when (slot) {
        RacerPaintSlot.Body -> state.racePaint[RACE_REGION_BODY]
        is RacerPaintSlot.Wheel -> state.racePaint[raceWheelRegionKey(slot.index)]
        RacerPaintSlot.Adornment -> state.racePaint[RACE_REGION_ADORNMENT]
    } ?: return null
    // The id is resolved against the palette passed in, and the entry found there is then parsed
    // as hex.
    return parseHexColorOrNull(raceHexPaletteEntry(id, palette))
}

/**
 * Swaps " / " separators for " · ", so "Team / Solo" becomes "Team · Solo".
 */
private fun compactBrawlPill(text: String) =
    text.replace(" / ", " · ").replace(" / ", " · ")

private val raceTracks = listOf("Sky Court", "Volt City", "Brawl Desert")

/**
 * Reads an "m:ss" label, with an optional leading "+", as seconds.
 */
private fun parseBrawlTimeToSeconds(text: String): Int {
    val raw = text.removePrefix("+")
    val parts = raw.split(":")
    return if (parts.size == 2) {
        // Minutes times 60 plus seconds, so "+1:05" gives 65. Unparsable seconds count as 0, and
        // unparsable minutes make the result 0.
        parts[0].toIntOrNull()?.times(60)?.plus(parts[1].toIntOrNull() ?: 0) ?: 0
    } else {
        raw.toIntOrNull()?.let { it / 60 } ?: 0
    }
}

@Composable
private fun WagerPill(text: String) {
    // Clip comes before background so the fill follows the shape. A 999.dp radius is larger than
    // half the pill height, which gives fully round ends.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.Black.copy(alpha = 0.34f))
            .border(1.dp, TurboColors.Sun.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(text, color = TurboColors.Sun, fontWeight = FontWeight.Black, fontSize = 11.sp)
    }
}
