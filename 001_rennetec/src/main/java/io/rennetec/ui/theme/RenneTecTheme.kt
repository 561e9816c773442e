/*
 * Supplies the app's dark Material theme around composable content and maps kart teams to colors,
 * with the player's color taken from the chosen boat.
 */
package io.rennetec.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import io.rennetec.boats.Boat
import io.rennetec.game.KartTeam

/**
 * Primary and secondary share the same yellow, so both on-colors use dark Ink for text over them.
 */
private val TurboPalette = darkColors(
    primary = TurboColors.Sun,
    primaryVariant = Color(0xFFE3B41A),
    secondary = TurboColors.Sun,
    background = TurboColors.Midnight,
    surface = TurboColors.Navy,
    onPrimary = TurboColors.Ink,
    onSecondary = TurboColors.Ink,
    onBackground = TurboColors.Cloud,
    onSurface = TurboColors.Cloud
)

/**
 * Only h3, h5 and button are customized; every other style keeps the Typography defaults in
 * sans-serif.
 */
private val TurboTypography = Typography(
    defaultFontFamily = FontFamily.SansSerif,
    h3 = TextStyle(
        fontWeight = FontWeight.Black,
        fontSize = 42.sp,
        letterSpacing = (-1).sp
    ),
    h5 = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 24.sp
    ),
    button = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 16.sp,
        letterSpacing = 0.6.sp
    )
)

@Composable
fun RenneTecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = TurboPalette,
        typography = TurboTypography,
        content = content
    )
}

/**
 * Reads the boat's stored ARGB value, alpha in the top byte, into a Compose Color.
 */
val Boat.accentColor: Color
    get() = Color(accentArgb)

/**
 * Only the Player entry depends on playerBoatId; leaving it out gives the default boat's accent,
 * while other teams get fixed colors.
 */
fun teamColor(team: KartTeam, playerBoatId: String = Boat.default.id): Color = when (team) {
    KartTeam.Player -> Boat.fromId(playerBoatId).accentColor
    KartTeam.Red -> Color(0xFFFF3A42)
    KartTeam.Blue -> Color(0xFF2A48FF)
    KartTeam.Green -> Color(0xFF3CFF5A)
    KartTeam.Yellow -> Color(0xFFFFD000)
    KartTeam.Purple -> Color(0xFFC43DFF)
    KartTeam.Orange -> Color(0xFFFF8A32)
    KartTeam.Cyan -> Color(0xFF36DBDC)
}
