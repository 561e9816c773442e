package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.ui.components.Badge
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.harborPanel
import io.rennetec.ui.components.compactMenuLayout
import io.rennetec.ui.components.menuNavyLip
import io.rennetec.ui.theme.TurboColors

// Content of the match overlay: the compact layout on small screens, otherwise a
// scrollable panel with the match stats, the hint and the action buttons.
// The mute button is shown only when a mute state is given, the controls button
// only when a controls callback is given.
@Composable
private fun BoxWithConstraintsScope.MatchOverlayContent(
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
    onControls: (() -> Unit)?
) {
    // The whole panel is skipped when compactMenuLayout reports a small screen; the compact
    // version receives every argument unchanged, so any new parameter must be passed through here
    // too.
    if (compactMenuLayout(maxWidth, maxHeight)) {
        CompactMatchOverlay(
            eyebrow = eyebrow,
            title = title,
            message = message,
            primaryLabel = primaryLabel,
            stats = stats,
            hint = hint,
            onPrimary = onPrimary,
            onExit = onExit,
            muted = muted,
            onToggleMute = onToggleMute,
            onControls = onControls
        )
        // Returning early keeps the full panel from being drawn under the compact one.
        return
    }
    // harborPanel wraps the outer padding and width cap, so verticalScroll and the inner padding
    // apply inside the panel; the panel stays at most 490dp wide and its contents scroll when they
    // are taller than the screen.
    Column(
        modifier = harborPanel(
            Modifier
                .padding(18.dp)
                .widthIn(max = 490.dp)
                .fillMaxWidth()
        )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Badge(eyebrow, color = TurboColors.HotRed)
        Text(
            title,
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 29.sp
        )
        Text(
            message,
            modifier = Modifier.padding(top = 9.dp),
            color = TurboColors.Mist,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 17.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each stat takes an equal weight of the row, so the cells share the width evenly
            // after the 8dp gaps; with an empty list the row is empty but its 17dp top padding
            // still takes space.
            stats.forEach { (label, value) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(menuNavyLip, RoundedCornerShape(12.dp))
                        .border(1.dp, TurboColors.ElectricBlue.copy(alpha = 0.58f), RoundedCornerShape(12.dp))
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The value is printed above its label, although each pair lists the label
                    // first.
                    Text(value, color = TurboColors.Sun, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text(label, color = TurboColors.Mist, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(
            hint,
            modifier = Modifier.padding(top = 11.dp),
            color = TurboColors.IceBlue,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
        // This fixed gap separates the hint text from the stack of full-width buttons.
        Spacer(Modifier.height(16.dp))
        PrimaryArcadeButton(primaryLabel, onPrimary, Modifier.fillMaxWidth())
        // A null mute state hides the mute button entirely; false and true both show it and differ
        // only in the border and the inner content.
        muted?.let { isMuted ->
            Button(
                onToggleMute,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TurboColors.Navy,
                    contentColor = Color.White
                ),
                border = BorderStroke(
                    1.dp,
                    if (isMuted) TurboColors.HotRed else TurboColors.IceBlue.copy(alpha = 0.50f)
                )
            ) {
                MatchOverlayMuteContent(isMuted)
            }
        }
        // The controls button appears only when a callback is supplied, so a screen without a
        // controls view can pass null.
        onControls?.let { openControls ->
            Button(
                openControls,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = TurboColors.Navy,
                    contentColor = Color.White
                ),
                border = BorderStroke(1.dp, TurboColors.IceBlue.copy(alpha = 0.50f))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the text beside it already names
                    // the action.
                    Icon(Icons.Default.Tune, null, Modifier.size(18.dp), tint = TurboColors.IceBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Controls", fontWeight = FontWeight.Black)
                }
            }
        }
        // Exit is always shown and always last, below the optional mute and controls buttons, and
        // every secondary button keeps the same 9dp top gap.
        Button(
            onExit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 9.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = TurboColors.Navy,
                contentColor = Color.White
            ),
            border = BorderStroke(1.dp, TurboColors.IceBlue.copy(alpha = 0.50f))
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ArrowBack, null, Modifier.size(18.dp), tint = TurboColors.IceBlue)
                Spacer(Modifier.width(8.dp))
                Text("Exit Match", fontWeight = FontWeight.Black)
            }
        }
    }
}
