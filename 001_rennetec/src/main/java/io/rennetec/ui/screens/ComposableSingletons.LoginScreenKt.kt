/*
 * Holds two reusable composable lambdas for a welcome screen. The first reads the size its box
 * offers and picks one of two layouts of logo, card and legal links. Short landscape boxes get a
 * side-by-side row, and all others get a centred column whose sizes grow when the box is spacious.
 * The second draws the wordmark with a fixed accessibility description.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import io.rennetec.ui.components.LegalLinks
import io.rennetec.ui.components.MenuWordmark

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$LoginScreenKt` {
  public val `lambda$908620106`: Function3<BoxWithConstraintsScope, Composer, Int, Unit> =
      composableLambdaInstance(908620106, false, @Composable { boxScope: BoxWithConstraintsScope ->
    val width = boxScope.maxWidth
    val height = boxScope.maxHeight
    // Both parts must hold: for example, 800×400 dp is compact, but 400×450 dp is not, because the
    // box is taller than wide.
    val compactHeight = width > height && height < 500.dp
    // Spacious is used only in the column branch, so 800×400 dp takes the row layout whatever this
    // value is.
    val spacious = width >= 700.dp && height >= 700.dp
    // Short landscape screens put the logo and the card side by side.
    if (compactHeight) {
      Row(modifier = Modifier.fillMaxSize(), horizontalArrangement =
          Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weights 0.85 and 1.15 sum to 2, so this column gets 42.5% of the row width left
        // after the 24 dp gap. Each column has its own scroll state and scrolls on its own.
        Column(modifier = Modifier.weight(0.85f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally) {
          // The logo height follows the box width: an 800 dp wide box gives a 296 dp logo.
          WelcomeLogo(logoHeight = width * 0.37f)
          Spacer(modifier = Modifier.height(16.dp))
          LegalLinks(light = true, textColor = WelcomeMuted)
        }
        Column(modifier = Modifier.weight(1.15f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally) {
          WelcomeCard(compactHeight = true, largeScreen = false)
        }
      }
    } else {
      Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
          horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement =
          Arrangement.Center) {
        // The cap keeps the logo inside narrow boxes: at 300 dp wide and not spacious, it is 276
        // dp instead of 285 dp.
        WelcomeLogo(logoHeight = min(width - 24.dp, if (spacious) 350.dp else 285.dp))
        Spacer(modifier = Modifier.height(if (spacious) 28.dp else 22.dp))
        // The card fills the width but stops at 500 dp, or 580 dp when spacious.
        Box(modifier =
            Modifier.widthIn(max = if (spacious) 580.dp else 500.dp).fillMaxWidth(), contentAlignment =
            Alignment.TopStart) {
          WelcomeCard(compactHeight = false, largeScreen = spacious)
        }
        Spacer(modifier = Modifier.height(if (spacious) 14.dp else 8.dp))
        LegalLinks(light = true, textColor = WelcomeMuted)
      }
    }
  }) as Function3<BoxWithConstraintsScope, Composer, Int, Unit>

  public val `lambda$_1568949704`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1568949704, false, @Composable {
    // The wordmark's own semantics are replaced, so screen readers announce only this description.
    MenuWordmark(modifier = Modifier.clearAndSetSemantics {
        contentDescription = "Boat Brawl" }, compact = false)
  }) as Function2<Composer, Int, Unit>
}
