/*
 * Draws the settings overlay and picks one of four pages from the tab it is given. Data flows one
 * way. Each page reads an immutable PlayerPreferences and reports every change through
 * onPreferencesChange as a copy, and the sheet keeps no copy of its own, so the caller must store
 * the new value and recompose before a chip moves. The Account page instead reads AccountSession,
 * PremiumBoats and MatchAds directly, and runs their sign-in and sign-out calls in a coroutine
 * scope owned by that page. A handful of small private helpers give every row the same heading,
 * chip row or card layout.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.rennetec.ads.MatchAds
import io.rennetec.auth.AccountSession
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoats
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.components.HomeDanger
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.LegalLinks
import io.rennetec.ui.components.MenuChoiceChip
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavy
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.mdp
import io.rennetec.ui.components.msp
import io.rennetec.ui.components.showTouchControls
import io.rennetec.ui.input.PlatformGamepad
import io.rennetec.ui.input.testRumble
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The settings sheet: a tab row over the page of the open [tab]. */
@Composable
internal fun SettingsSheet(
    tab: SettingsTab,
    onTab: (SettingsTab) -> Unit,
    preferences: PlayerPreferences,
    onPreferencesChange: (PlayerPreferences) -> Unit,
    onRename: () -> Unit,
    onClose: () -> Unit,
) {
    MenuOverlay(onClose) {
        SheetHeader(tab.title, tab.kicker, onClose)
        // Every tab chip gets weight 1f, so the tabs split the width evenly. A tap only calls
        // onTab, and the highlight moves only once the caller passes the new tab back in.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(mdp(8))) {
            SettingsTab.entries.forEach { MenuChoiceChip(it.label, it == tab, { onTab(it) }, Modifier.weight(1f)) }
        }
        // The max height keeps a long page, such as Controls, scrolling inside the sheet rather
        // than growing it. The tab row above sits outside this column, so it stays in view while
        // the page scrolls.
        Column(
            Modifier.heightIn(max = mdp(440)).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(mdp(12)),
        ) {
            // Each SettingsTab entry needs its own branch here to get a page.
            when (tab) {
                SettingsTab.Game -> GamePage(preferences, onPreferencesChange)
                SettingsTab.Controls -> ControlsPage(preferences, onPreferencesChange)
                SettingsTab.Account -> AccountPage(preferences, onRename)
                // The Guide page has no function of its own: it draws one row per WeaponGuide
                // entry. The symbol sits in a fixed 44-wide column so the labels of all rows line
                // up.
                SettingsTab.Guide -> WeaponGuide.entries.forEach { weapon ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(weapon.symbol, Modifier.width(mdp(44)), color = MenuYellow, fontSize = msp(22), fontWeight = FontWeight.Black)
                        Column(Modifier.weight(1f)) { CardTitle(weapon.label, weapon.detail) }
                    }
                }
            }
        }
    }
}

/**
 * Sound and match settings. Each control writes one field through a copy of the preferences it was
 * given.
 */
@Composable
private fun GamePage(preferences: PlayerPreferences, onChange: (PlayerPreferences) -> Unit) {
    // The preference stores muted, but the chips show the opposite, so the value is inverted both
    // ways. For example, tapping MUTED calls the lambda with false, which writes muted = true.
    Toggle("SOUND", !preferences.muted, "ON", "MUTED") { onChange(preferences.copy(muted = !it)) }
    Toggle("SOUND EFFECTS", preferences.sfxEnabled, "ON", "OFF") { onChange(preferences.copy(sfxEnabled = it)) }
    // There is one chip per count from MIN_BOTS to MAX_BOTS inclusive. A stored count outside that
    // range leaves every chip unselected.
    Choices("BOTS") {
        (MatchConfig.MIN_BOTS..MatchConfig.MAX_BOTS).forEach { n ->
            MenuChoiceChip("$n", preferences.botCount == n, { onChange(preferences.copy(botCount = n)) }, Modifier.weight(1f))
        }
    }
    Choices("MATCH LENGTH") {
        // The label divides seconds by 60 and truncates, so 180 shows "3 MIN" and 90 would show "1
        // MIN". Selection needs an exact match, so a stored duration not in allowedDurations
        // highlights nothing.
        MatchConfig.allowedDurations.forEach { sec ->
            MenuChoiceChip("${(sec / 60).toInt()} MIN", preferences.matchDurationSec == sec, { onChange(preferences.copy(matchDurationSec = sec)) }, Modifier.weight(1f))
        }
    }
}

/**
 * Touch and gamepad settings, plus a live controller status card that refreshes while this page is
 * open.
 */
@Composable
private fun ControlsPage(preferences: PlayerPreferences, onChange: (PlayerPreferences) -> Unit) {
    if (showTouchControls()) {
        // The chip writes the scheme's id into touchSchemeId, while its selection is checked by
        // reading preferences.touchScheme.
        Choices("TOUCH") {
            TouchScheme.entries.forEach { scheme ->
                MenuChoiceChip(scheme.label, preferences.touchScheme == scheme, { onChange(preferences.copy(touchSchemeId = scheme.id)) }, Modifier.weight(1f))
            }
        }
    }
    // The first status is read when the page enters the composition. The loop below is keyed on
    // Unit, so it starts once and is cancelled when the page leaves the composition, for example
    // when another tab opens.
    var status by remember { mutableStateOf(PlatformGamepad.status()) }
    // Plugging a pad in or out shows up within a second.
    LaunchedEffect(Unit) { while (true) { delay(1000); status = PlatformGamepad.status() } }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { CardTitle("CONTROLLER", "${status.displayName} · ${status.detail}") }
            // The rumble test button shows only for a connected pad, going by the latest polled
            // status.
            if (status.connected) ActionButton("TEST RUMBLE", { PlatformGamepad.testRumble() }, MenuNavy, MenuInk, Color.White)
        }
    }
    // The deadzone and the two sensitivities share the four-step picker. Whatever value is stored,
    // one chip is always highlighted, and a tap stores that step's exact value.
    Steps("DEADZONE", preferences.gamepadDeadzone, PlayerPreferences.GAMEPAD_DEADZONE_MIN, PlayerPreferences.GAMEPAD_DEADZONE_MAX) {
        onChange(preferences.copy(gamepadDeadzone = it))
    }
    Steps("STEERING", preferences.gamepadSteerSensitivity, PlayerPreferences.GAMEPAD_SENSITIVITY_MIN, PlayerPreferences.GAMEPAD_SENSITIVITY_MAX) {
        onChange(preferences.copy(gamepadSteerSensitivity = it))
    }
    Steps("THROTTLE", preferences.gamepadThrottleSensitivity, PlayerPreferences.GAMEPAD_SENSITIVITY_MIN, PlayerPreferences.GAMEPAD_SENSITIVITY_MAX) {
        onChange(preferences.copy(gamepadThrottleSensitivity = it))
    }
    Toggle("INVERT STEER", preferences.gamepadInvertSteer, "ON", "OFF") { onChange(preferences.copy(gamepadInvertSteer = it)) }
    Toggle("INVERT THROTTLE", preferences.gamepadInvertThrottle, "ON", "OFF") { onChange(preferences.copy(gamepadInvertThrottle = it)) }
    Toggle("RUMBLE", preferences.gamepadRumbleEnabled, "ON", "OFF") { onChange(preferences.copy(gamepadRumbleEnabled = it)) }
    Toggle("SWAP FACE BUTTONS", preferences.gamepadSwapFaceButtons, "ON", "OFF") { onChange(preferences.copy(gamepadSwapFaceButtons = it)) }
}

/**
 * Profile, sign-in, purchase, ad and legal cards. Apart from the display name, they read their
 * state straight from the app-wide session objects.
 */
@Composable
private fun AccountPage(preferences: PlayerPreferences, onRename: () -> Unit) {
    // This scope belongs to the page, so a sign-in or sign-out still running when the page leaves
    // the composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // The account is read once into a local, so the null check and the reads inside the signed-in
    // branch all see the same value.
    val account = AccountSession.account
    // Deletion takes two taps: the first only sets this flag and swaps the wording, and the second
    // sends the request. The flag lives only while the page is composed, so switching tabs re-arms
    // the first tap.
    var confirmDelete by remember { mutableStateOf(false) }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { CardTitle("PROFILE", "${preferences.displayName} · LV ${PlayerProgress.level}") }
            ActionButton("RENAME", onRename, MenuNavy, MenuInk, Color.White)
        }
    }
    Card {
        if (account != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { CardTitle("SIGNED IN", "${account.displayName} · ${account.provider}") }
                // Sign-out runs in the page scope because it is not run on the click itself.
                ActionButton("SIGN OUT", { scope.launch { AccountSession.signOut() } }, MenuNavy, MenuInk, Color.White)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    CardTitle(
                        "DELETE ACCOUNT",
                        if (confirmDelete) "Deletes the account and its cloud progress for good. Tap again to confirm."
                        else "Remove this account and its cloud progress.",
                    )
                }
                ActionButton(
                    if (confirmDelete) "DELETE FOR GOOD" else "DELETE",
                    { if (confirmDelete) AccountSession.requestAccountDeletion() else confirmDelete = true },
                    HomeDanger, MenuInk, Color.White,
                )
            }
        } else {
            // The wording depends on hasNativeSignIn. If signInProviders is empty, this text is
            // all the card shows for signing in.
            CardTitle(
                "SIGN IN",
                if (AccountSession.hasNativeSignIn) "Keep your level and purchases across devices."
                else "Sign-in is not available here; you play as a guest.",
            )
            AccountSession.signInProviders.forEach { provider ->
                ActionButton(provider.buttonLabel.uppercase(), { scope.launch { AccountSession.signIn(provider) } }, MenuYellow, MenuInk, MenuInk)
            }
        }
        // One status line covers both a running sign-in and a running deletion. Any last error is
        // shown below it in the danger colour.
        if (AccountSession.signInBusy || AccountSession.deletionBusy) Text("Working…", color = Color.White, fontSize = msp(13))
        AccountSession.lastError?.let { Text(it, color = HomeDanger, fontSize = msp(13)) }
    }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                CardTitle("PREMIUM BOATS", if (PremiumBoats.hasAccess) "Unlocked on this account." else "Not purchased on this account.")
            }
            // The label switches to RESTORING… while PremiumBoats reports a restore in progress.
            ActionButton(if (PremiumBoats.restoreBusy) "RESTORING…" else "RESTORE", { PremiumBoats.restore() }, MenuNavy, MenuInk, Color.White)
            if (PremiumBoats.customerCenterAvailable) ActionButton("MANAGE", { PremiumBoats.showCustomerCenter() }, MenuNavy, MenuInk, Color.White)
        }
        PremiumBoats.message?.let { Text(it, color = Color.White, fontSize = msp(13)) }
    }
    // The card is drawn only when at least one ad row would appear. This avoids an empty panel,
    // since AdRows checks each flag again for its own row.
    if (MatchAds.privacyOptionsRequired || MatchAds.testButtonAvailable) Card { AdRows() }
    Card { LegalLinks(color = Color.White) }
}

/** The ad privacy and test ad rows; each shows only when the ads backend offers it. */
@Composable
private fun AdRows() {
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
                fillColor = MenuNavy,
                borderColor = MenuInk,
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
                // Any status text the ads backend has set replaces the fixed hint.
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
                fillColor = MenuNavy,
                borderColor = MenuInk,
                labelColor = Color.White,
            )
        }
    }
}

/** A darker panel grouping the rows of one topic. */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background, so the fill takes the rounded corners. The padding
    // comes after, so the content is inset inside the fill.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(mdp(12))).background(MenuNavyLip).padding(mdp(12)),
        verticalArrangement = Arrangement.spacedBy(mdp(8)),
        content = content,
    )
}

/**
 * A yellow heading over one full-width row. Callers give each chip weight 1f so the chips share
 * the row evenly.
 */
@Composable
private fun Choices(title: String, content: @Composable RowScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(mdp(6))) {
        Text(title, color = MenuYellow, fontSize = msp(12), fontWeight = FontWeight.Black)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(mdp(8)), content = content)
    }
}

/**
 * Two chips of which exactly one is selected. Tapping the chip that is already selected still
 * calls set with the same value.
 */
@Composable
private fun Toggle(title: String, value: Boolean, onLabel: String, offLabel: String, set: (Boolean) -> Unit) {
    Choices(title) {
        MenuChoiceChip(onLabel, value, { set(true) }, Modifier.weight(1f))
        MenuChoiceChip(offLabel, !value, { set(false) }, Modifier.weight(1f))
    }
}

/** Four even steps from [min] to [max]; the one nearest to [value] is selected. */
@Composable
private fun Steps(title: String, value: Float, min: Float, max: Float, set: (Float) -> Unit) {
    // The steps are min plus a third of the span each time. For example, min 0 and max 0.3 give 0,
    // 0.1, 0.2 and 0.3.
    val steps = List(4) { min + (max - min) * it / 3f }
    // On an exact tie minBy keeps the first minimum, so the lower step wins.
    val nearest = steps.minBy { kotlin.math.abs(it - value) }
    // Labels round to two decimals, using the default locale's decimal mark. Set gets the
    // unrounded step, so the stored value then matches a step exactly and stays highlighted.
    Choices(title) {
        steps.forEach { step ->
            MenuChoiceChip("%.2f".format(step), step == nearest, { set(step) }, Modifier.weight(1f))
        }
    }
}

/**
 * Emits two Text nodes with no container of its own, so they stack only because every caller
 * places it inside a Column.
 */
@Composable
internal fun CardTitle(title: String, body: String) {
    Text(title, color = MenuYellow, fontSize = msp(13), fontWeight = FontWeight.Black)
    Text(body, color = HomeMuted, fontSize = msp(12), fontWeight = FontWeight.Bold)
}

/**
 * A rounded, bordered label button shared with other screens.
 */
@Composable
internal fun ActionButton(label: String, onClick: () -> Unit, fillColor: Color, borderColor: Color, labelColor: Color) {
    val shape = RoundedCornerShape(mdp(10))
    // Clip, background and border all use the same shape, so the fill, outline and click ripple
    // follow the corners. The clickable comes before the padding, so the padded area is also
    // tappable.
    Box(
        Modifier.clip(shape).background(fillColor).border(2.dp, borderColor, shape)
            .clickable(onClick = onClick).padding(horizontal = mdp(14), vertical = mdp(8)),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps a long label from pushing the button taller than its row.
        Text(label, color = labelColor, fontSize = msp(13), fontWeight = FontWeight.Black, maxLines = 1)
    }
}
