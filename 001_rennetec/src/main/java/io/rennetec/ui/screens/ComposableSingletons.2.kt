package io.rennetec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.rennetec.ads.MatchAds
import io.rennetec.ui.components.LegalLinks
import io.rennetec.ui.components.menuInk
import io.rennetec.ui.components.menuNavy

// Shared card contents for the settings sheet: the ad privacy / test ad rows and the legal links.
// Card takes `content: @Composable ColumnScope.() -> Unit`, so both properties keep that type.
@Suppress("ktlint", "detekt", "ktlint:standard:property-naming")
internal object `ComposableSingletons$SettingsSheetKt` {
    /**
     * Both rows are optional and independent; when neither flag is set this lambda emits nothing
     * and the card shows no rows.
     */
    val `lambda$106632776$shared`: @Composable ColumnScope.() -> Unit =
        {
            if (MatchAds.privacyOptionsRequired) {
                // The row is only shown when a privacy options form is required, so the button
                // never opens an empty form.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement =
                        Arrangement.spacedBy(8.dp),
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(1f),
                    ) {
                        CardTitle(
                            "AD PRIVACY",
                            "Change what you agreed to for ads after online matches.",
                        )
                    }
                    ActionButton(
                        label = "CHOICES",
                        onClick = { MatchAds.showPrivacyOptions() },
                        fillColor = menuNavy,
                        borderColor = menuInk,
                        labelColor = Color.White,
                    )
                }
            }
            if (MatchAds.testButtonAvailable) {
                // Gated on testButtonAvailable so release builds never show a control that loads
                // test ads.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement =
                        Arrangement.spacedBy(8.dp),
                ) {
                    // Weight 1f gives the text all space left after the button, so long body text
                    // wraps instead of pushing the button off the row.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.weight(1f),
                    ) {
                        CardTitle(
                            title = "TEST AD",
                            body =
                                MatchAds.testStatus
                                    ?: "Debug build: shows one of Google's test ads.",
                        )
                    }
                    ActionButton(
                        label = "SHOW TEST AD",
                        onClick = {
                            MatchAds.showTestAd()
                        },
                        fillColor = menuNavy,
                        borderColor = menuInk,
                        labelColor = Color.White,
                    )
                }
            }
        }

    /**
     * Static content with no state, so a single instance can be handed to every card that shows
     * the legal links.
     */
    val `lambda$_726893322$shared`: @Composable ColumnScope.() -> Unit =
        {
            LegalLinks(contentColor = Color.White)
        }
}
