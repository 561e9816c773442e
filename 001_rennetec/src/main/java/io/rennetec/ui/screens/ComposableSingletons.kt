/*
 * Holds five fixed pieces of row content as composable lambdas with a RowScope receiver, each
 * stored once in a property so callers can pass the same instance every time. The main actions put
 * italic MenuInk text beside an arrow or a glyph, hd(8) apart. The others are single plain white
 * labels. Each getter carries an explicit JvmName so JVM callers see a fixed name.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import io.rennetec.ui.components.MenuGlyph
import io.rennetec.ui.components.MenuGlyphIcon
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.hsp
import io.rennetec.ui.components.MenuInk

/**
 * Groups the nested per-screen object and has no members of its own.
 */
object ComposableSingletons {
    // Shared button contents used by the match results screen.
    object MatchResultsScreenKt {
        /**
         * The label comes first and the arrow after it, so the arrow ends the row; the text is
         * hsp(24) and the arrow hsp(26).
         */
        @get:JvmName("getLambda\$1662901279\$shared")
        val `lambda$1662901279`: @Composable RowScope.() -> Unit = {
            Text(
                "CONTINUE",
                color = MenuInk,
                fontSize = hsp(24),
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.width(hd(8)))
            Text("›", color = MenuInk, fontSize = hsp(26), fontWeight = FontWeight.Black)
        }

        /**
         * Secondary actions use small white 12 sp labels, unlike the larger italic MenuInk labels
         * of the main actions.
         */
        @get:JvmName("getLambda\$1108596502\$shared")
        val `lambda$1108596502`: @Composable RowScope.() -> Unit = {
            Text("LEAVE ROOM", color = Color.White, fontSize = hsp(12), fontWeight = FontWeight.Black)
        }

        /**
         * This is the reverse of CONTINUE: a hd(20) Play glyph leads and the hsp(22) label
         * follows.
         */
        @get:JvmName("getLambda\$1980048616\$shared")
        val `lambda$1980048616`: @Composable RowScope.() -> Unit = {
            MenuGlyphIcon(MenuGlyph.Play, hd(20), MenuInk)
            Spacer(Modifier.width(hd(8)))
            Text(
                "PLAY AGAIN",
                color = MenuInk,
                fontSize = hsp(22),
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black
            )
        }

        /**
         * Only its text differs from LEAVE ROOM.
         */
        @get:JvmName("getLambda\$1599471999\$shared")
        val `lambda$1599471999`: @Composable RowScope.() -> Unit = {
            Text("PARTY", color = Color.White, fontSize = hsp(12), fontWeight = FontWeight.Black)
        }

        /**
         * Its backticked name has a minus sign, so Kotlin code must quote it, while the getter
         * keeps the name set in JvmName.
         */
        @get:JvmName("getLambda\$-1299673396\$shared")
        val `lambda$-1299673396`: @Composable RowScope.() -> Unit = {
            Text("MENU", color = Color.White, fontSize = hsp(12), fontWeight = FontWeight.Black)
        }
    }
}
