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
import io.rennetec.ui.components.menuNavyLip
import io.rennetec.ui.theme.TurboColors

/** Race cosmetic slots that can carry a paint tint. */
private sealed class RacerPaintSlot {
    object Body : RacerPaintSlot()
    data class Wheel(val index: Int) : RacerPaintSlot()
    object Adornment : RacerPaintSlot()
}

/** Looks up the picked hex palette color for a cosmetic slot, or null if none is set. */
private fun racePaintTint(slot: RacerPaintSlot, state: KartUiState, palette: List<String>): Color? {
    val id = when (slot) {
        RacerPaintSlot.Body -> state.racePaint[RACE_REGION_BODY]
        is RacerPaintSlot.Wheel -> state.racePaint[raceWheelRegionKey(slot.index)]
        RacerPaintSlot.Adornment -> state.racePaint[RACE_REGION_ADORNMENT]
    } ?: return null
    // Null results from the palette lookup or from hex parsing both mean the slot is left
    // untinted.
    return parseHexColorOrNull(raceHexPaletteEntry(id, palette))
}

/**
 * Spaced slashes become middle dots for the pill label, and the rest of the text is left
 * unchanged.
 */
private fun compactBrawlPill(text: String) =
    text.replace(" / ", " · ").replace(" / ", " · ")

private val raceTracks = listOf("Sky Court", "Volt City", "Brawl Desert")

private fun parseBrawlTimeToSeconds(text: String): Int {
    // A leading "+" is dropped before parsing.
    val raw = text.removePrefix("+")
    val parts = raw.split(":")
    // A "m:ss" value becomes minutes * 60 plus seconds, so "+1:05" gives 65. A non-numeric minutes
    // part gives 0, and a non-numeric seconds part counts as 0 seconds.
    return if (parts.size == 2) {
        parts[0].toIntOrNull()?.times(60)?.plus(parts[1].toIntOrNull() ?: 0) ?: 0
    } else {
        // Without a colon, the number is divided by 60 with integer division, so "125" gives 2.
        // Anything unparseable, including a time with more than one colon, gives 0.
        raw.toIntOrNull()?.let { it / 60 } ?: 0
    }
}

@Composable
private fun VirtualStick(
    isLeft: Boolean,
    onInput: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    var knobX by remember { mutableFloatStateOf(0f) }
    var knobY by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .size(140.dp)
            .clip(CircleShape)
            .background(TurboColors.navy.copy(alpha = 0.28f))
            .border(2.dp, Color.White.copy(alpha = 0.14f), CircleShape)
            .pointerInput(isLeft) {
                awaitEachGesture {
                    while (true) {
                        val event = awaitPointerEvent()
                        // A gesture whose first event has no pointer changes ends without
                        // resetting the knob or calling onInput.
                        val p = event.changes.firstOrNull() ?: break
                        // Lifting the finger recenters the knob and reports (0, 0) before ending
                        // the gesture, so the consumer never keeps a stale direction after
                        // release.
                        if (!p.pressed) {
                            knobX = 0f; knobY = 0f
                            onInput(0f, 0f)
                            break
                        }
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val offsetFromCenter = p.position - center
                        val distance = offsetFromCenter.getDistance()
                        // The knob may travel only 70% of the pad's half-width, so a
                        // 140-pixel-wide pad allows at most 49 pixels from center.
                        val radius = (size.width / 2f) * 0.7f
                        
                        // Points past the radius are scaled back along the same direction onto the
                        // circle. For example, a 98-pixel offset with a 49-pixel radius is halved.
                        val clamped = if (distance > radius) {
                            offsetFromCenter * (radius / distance)
                        } else {
                            offsetFromCenter
                        }
                        
                        knobX = clamped.x
                        knobY = clamped.y
                        
                        // Normalize for input: -1.0 to 1.0
                        onInput(knobX / radius, knobY / radius)
                        // Consuming the change keeps other pointer handlers from also acting on
                        // this drag.
                        p.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .offset { IntOffset(knobX.toInt(), knobY.toInt()) }
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(TurboColors.mist, TurboColors.ice, TurboColors.navy)))
        )
    }
}

@Composable
private fun TouchActionButton(
    label: String,
    modifier: Modifier = Modifier,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    var pressed by remember { mutableStateOf(false) }
    val bg = if (pressed) TurboColors.ice.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.22f)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .border(2.dp, TurboColors.ice.copy(alpha = 0.75f), RoundedCornerShape(999.dp))
            .pointerInput(label) {
                awaitEachGesture {
                    awaitFirstDown()
                    pressed = true
                    onPress()
                    // The finally block runs onRelease even when the gesture is cancelled, for
                    // example when the button leaves composition. This ensures every onPress is
                    // paired with exactly one onRelease.
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // The press lasts until every pointer is up, so a second finger does
                            // not end it early.
                            if (event.changes.all { !it.pressed }) break
                            event.changes.forEach { it.consume() }
                        }
                    } finally {
                        pressed = false
                        onRelease()
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = TurboColors.cloud, fontWeight = FontWeight.Black, fontSize = 12.sp)
    }
}

@Composable
private fun CompactMatchOverlay(
    eyebrow: String,
    title: String,
    message: String,
    primaryLabel: String,
    stats: List<Pair<String, String>>,
    hint: String,
    onPrimary: () -> Unit,
    onExit: () -> Unit,
    muted: Boolean?,
    onToggleMute: () -> Unit,
    onControls: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .padding(12.dp)
            .widthIn(max = 760.dp)
            .fillMaxWidth()
            .wrapContentHeight()
            .harborPanel()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1.15f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Badge(eyebrow, color = TurboColors.hotRed)
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, lineHeight = 26.sp)
            Text(message, color = TurboColors.mist, fontSize = 13.sp, lineHeight = 17.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each stat takes an equal share of the row, so many stats narrow every cell. An
                // empty list leaves the row blank.
                stats.forEach { (label, value) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(menuNavyLip, RoundedCornerShape(10.dp))
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(value, color = TurboColors.sun, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        Text(label, color = Color.White, fontSize = 10.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
            }
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PrimaryArcadeButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
            // The mute button is shown only when muted is non-null. Its label reflects the current
            // value.
            muted?.let {
                Button(
                    onClick = onToggleMute,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.navy, contentColor = Color.White)
                ) { Text(if (it) "🔇 MUTED" else "🔊 SOUND ON") }
            }
            // The controls button appears only when a handler is given.
            onControls?.let {
                Button(
                    onClick = it,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.navy, contentColor = Color.White)
                ) { Text("CONTROLS") }
            }
            Button(onExit,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.navy, contentColor = Color.White)) { Text("EXIT") }
            Text(hint, color = Color.White, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

@Composable
private fun WagerPill(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.Black.copy(alpha = 0.34f))
            .border(1.dp, TurboColors.sun.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(text, color = TurboColors.sun, fontWeight = FontWeight.Black, fontSize = 11.sp)
    }
}
