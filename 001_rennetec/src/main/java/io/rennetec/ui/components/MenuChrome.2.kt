package io.rennetec.ui.components

// Out of the build: the material3 content variants of MenuHomeChip and MenuNavyPill; the kit in
// MenuChrome.kt uses MenuHomeChipContent and menuNavyPillContent instead.

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val MenuYellow = Color(0xFFFFD541)
private val MenuYellowLip = Color(0xFFE3B41A)
private val MenuNavy = Color(0xFF0B7EC4)
private val MenuNavyLip = Color(0xFF086394)

// True while the menu is laid out in its compact form; false by default.
private val LocalCompactMenu = staticCompositionLocalOf { false }

/** Wide navy chip with an icon and a title. */
@Composable
fun MenuHomeChip(title: String, icon: MenuGlyph, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // heightIn comes before height, so the fixed mdp(58) is held to at least 44.dp; if mdp(58)
    // came out as 40dp, the chip would still be 44dp tall.
    MenuArcadePill(
        MenuNavy,
        MenuNavyLip,
        RoundedCornerShape(mdp(28)),
        mdp(5),
        onClick,
        modifier.heightIn(min = 44.dp).height(mdp(58)),
        Alignment.Center,
        mdp(10)
    ) {
        MenuGlyphIcon(icon, Modifier.size(mdp(26f)), Color.White)
        Text(title, style = arcadeHeadingStyle(fontSize = mdp(20f), color = Color.White), maxLines = 1)
    }
}

/** Taller navy pill with an icon, a title and a subtitle. */
@Composable
fun MenuNavyPill(title: String, subtitle: String, icon: MenuGlyph, onClick: () -> Unit, modifier: Modifier = Modifier) {
    MenuArcadePill(
        MenuNavy,
        MenuNavyLip,
        RoundedCornerShape(mdp(14)),
        mdp(4),
        onClick,
        modifier.height(mdp(86))
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = mdp(16f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(mdp(14f))
        ) {
            MenuGlyphIcon(icon, Modifier.size(mdp(36f)), Color.White)
            // The weight gives the text column all width left after the 36 icon and 14 spacing, so
            // long titles are cut at one line instead of pushing the icon out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(mdp(3f))) {
                Text(title, style = arcadeHeadingStyle(fontSize = mdp(24f), color = Color.White), maxLines = 1)
                Text(subtitle, style = arcadeBodyStyle(fontSize = mdp(16f), accent = Color.White), maxLines = 1)
            }
        }
    }
}
