@file:JvmName("MenuChromeKt")

package io.rennetec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val MenuYellow = Color(0xFFFFD541)
private val MenuYellowLip = Color(0xFFE3B41A)
private val MenuNavy = Color(0xFF0B7EC4)
private val MenuNavyLip = Color(0xFF086394)
private val MenuInk = Color(0xFF06324A)

/**
 * DOCK TILE — a pressable face resting on a lip and a drop shadow,
 * with a round glyph well, an italic title and an optional subtitle.
 * Yellow tiles use the yellow palette with ink text; the others are
 * navy with white text.
 */
@Composable
fun MenuDockTile(
    title: String,
    subtitle: String? = null,
    icon: MenuGlyph,
    yellow: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val face = if (yellow) MenuYellow else MenuNavy
    // The top of the gradient is the face lightened toward white, by 22% on yellow and 16% on
    // navy.
    val faceHi = lerp(face, Color.White, if (yellow) 0.22f else 0.16f)
    val lip = if (yellow) MenuYellowLip else MenuNavyLip
    val ink = if (yellow) MenuInk else Color.White
    val shape = RoundedCornerShape(mdp(20))
    val lipOffset = mdp(11)
    // The same source feeds clickable and the pressed state, so the scale and the shifts follow
    // real touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale = rememberArcadePressedScale(pressed, 0.88f)
    // While pressed the face sinks toward the lip and the lip rises.
    val faceShift = if (pressed) lipOffset - mdp(2) else 0.dp
    val lipShift = if (pressed) mdp(2) else lipOffset
    Box(
        modifier = modifier
            .height(mdp(148))
            .scale(pressScale)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        // Children paint in order, so the shadow goes first, then the lip, then the face on top.
        // The shadow always sits 2 dp below the lip, so at rest the face is at 0, the lip at 11
        // and the shadow at 13; pressed, they are at 9, 2 and 4.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipShift + mdp(2))
                .clip(shape)
                .background(Color.Black.copy(alpha = 0.18f))
        )
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipShift)
                .clip(shape)
                .background(lip)
        )
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = faceShift)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(faceHi, face, lip.copy(alpha = 0.55f))
                    )
                )
        ) {
            // The canvas is drawn before the column, so its decoration stays under the glyph and
            // text.
            Canvas(Modifier.fillMaxSize()) {
                menuDockTileCanvas(yellow, this)
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = mdp(8), vertical = mdp(12)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(if (yellow) mdp(44) else mdp(46))
                        .background(
                            if (yellow) MenuNavy else Color.White.copy(alpha = 0.18f),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The glyph is always white, which is why the yellow tile's well is navy.
                    MenuGlyphIcon(icon, mdp(26), Color.White)
                }
                Spacer(Modifier.height(mdp(8)))
                Text(
                    title,
                    color = ink,
                    fontSize = msp(18),
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    letterSpacing = msp(0.5f)
                )
                // With no subtitle the centred column holds only the well and title.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = ink.copy(alpha = 0.78f),
                        fontSize = msp(10),
                        fontWeight = FontWeight.Bold,
                        letterSpacing = msp(1.1f)
                    )
                }
            }
        }
    }
}
