package io.rennetec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.components.Badge
import io.rennetec.ui.components.HarborBackdrop
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.harborPanel
import io.rennetec.ui.components.menuInk
import io.rennetec.ui.components.menuNavyLip
import io.rennetec.ui.components.menuYellow
import io.rennetec.ui.theme.TurboColors

@Composable
private fun MatchControlsPanel(
    scheme: TouchScheme,
    schemes: Boolean,
    online: Boolean,
    onScheme: (TouchScheme) -> Unit,
    onCustomize: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The safe drawing insets are applied inside the backdrop, so the backdrop still fills behind
    // cutouts and system bars while the panel stays clear of them.
    HarborBackdrop(modifier) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.Center,
        ) {
            // The outer padding sits before harborPanel so the panel keeps a 12dp gap from the
            // screen edge, and the inner padding sits after verticalScroll so it scrolls with the
            // content instead of shrinking the viewport. The width is capped at 640dp so wide
            // screens get a centered card rather than a stretched one.
            Column(
                modifier = Modifier
                    .padding(12.dp)
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .harborPanel()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Badge("CONTROLS")
                Text("TOUCH CONTROLS", fontSize = 22.sp, color = Color.White, fontWeight = FontWeight.Black)
                // The wording depends on online because an online match is not paused while this
                // panel is open, so changes only take effect once the player returns.
                Text(
                    if (online) "The match keeps running while you are here. Changes apply as soon as you go back in."
                    else "Changes apply as soon as you resume.",
                    fontSize = 12.sp,
                    color = TurboColors.mist,
                    lineHeight = 16.sp,
                )
                // When schemes is false, no scheme picker is shown and only the layout and back
                // buttons remain.
                if (schemes) {
                    // One tile per scheme, showing its label and summary.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One tile per TouchScheme entry, each weighted 1f, so adding an entry
                        // narrows every tile rather than overflowing the row.
                        TouchScheme.entries.forEach { option ->
                            val active = option == scheme
                            // The clip comes before background and clickable so both the fill and
                            // the press ripple follow the rounded corners. The padding comes last
                            // so the whole tile, padding included, is clickable.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (active) menuYellow else menuNavyLip)
                                    .clickable { onScheme(option) }
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    option.label,
                                    color = if (active) menuInk else Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    option.summary,
                                    color = if (active) menuInk.copy(alpha = 0.75f) else TurboColors.mist,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 13.sp,
                                )
                            }
                        }
                    }
                }
                PrimaryArcadeButton("CUSTOMIZE LAYOUT", onCustomize, modifier = Modifier.fillMaxWidth())
                // A minimum height of 48dp keeps the back button a comfortable touch target when
                // its text is short.
                Button(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = TurboColors.navy, contentColor = Color.White),
                    border = BorderStroke(1.dp, TurboColors.iceBlue.copy(alpha = 0.50f)),
                ) { Text("BACK TO THE RACE") }
            }
        }
    }
}
