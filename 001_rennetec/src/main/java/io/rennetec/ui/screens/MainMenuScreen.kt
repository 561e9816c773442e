/*
 * Builds the main menu as a stage whose base layout and overlay are both driven by a few
 * remembered flags: panel (boat picker or settings), roomSheet (create or join) and renaming. Each
 * composition rebuilds a HomeState snapshot from the preferences and the global progress, account
 * and premium objects. It also rebuilds a HomeActions bundle of callbacks, which HomeLayout and
 * its cards only read and call. Preference edits never change state here; they go out through
 * onPreferencesChange and come back as new preferences. The helpers below cover arena art and
 * names, boat selection through the premium gate, the rename and join sheets, and the shared
 * overlay, header and level bar.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import io.rennetec.auth.AccountSession
import io.rennetec.boats.Boat
import io.rennetec.boats.BoatModels
import io.rennetec.editor.ArenaLibrary
import io.rennetec.editor.ArenaStore
import io.rennetec.game.ArenaRoster
import io.rennetec.net.LanGame
import io.rennetec.net.LanGames
import io.rennetec.net.RoomCodes
import io.rennetec.net.playHttpClient
import io.rennetec.progression.LevelProgress
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoats
import io.rennetec.render.gpu.MenuBoatCard
import io.rennetec.render.gpu.MenuBoatTurntable
import io.rennetec.resources.Res
import io.rennetec.resources.map_arctic_vale
import io.rennetec.resources.map_beacon_bay
import io.rennetec.resources.map_tropical_forest
import io.rennetec.settings.GamerTags
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.ui.components.CrownIcon
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.MenuCloseButton
import io.rennetec.ui.components.MenuDockTile
import io.rennetec.ui.components.MenuGlyph
import io.rennetec.ui.components.MenuHomeChip
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavy
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuNavyPill
import io.rennetec.ui.components.MenuPlayPill
import io.rennetec.ui.components.MenuSettingsButton
import io.rennetec.ui.components.MenuSheet
import io.rennetec.ui.components.MenuStage
import io.rennetec.ui.components.MenuWordmark
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.hsp
import io.rennetec.ui.components.mdp
import io.rennetec.ui.components.msp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/** Which room sheet is open: create (online or LAN) or join by code. */
private enum class RoomSheet { Create, Join }

/**
 * The main menu: wordmark, profile, boat, arena picker, play and the room, party and editor
 * entries, with the boat picker, settings, rename and room sheets on top. Every change of the
 * preferences goes through [onPreferencesChange].
 */
@Composable
fun MainMenuScreen(
    preferences: PlayerPreferences,
    onPreferencesChange: (PlayerPreferences) -> Unit,
    onOfflineMatch: (MatchConfig) -> Unit,
    onCreateOnlineMatch: () -> Unit,
    onJoinOnlineMatch: (String) -> Unit,
    onWorldBuilder: (() -> Unit)?,
    onLocalGame: () -> Unit,
    onHostLanGame: () -> Unit,
    onJoinLanGame: (String) -> Unit,
    showBoatShop: Boolean = false,
    initialTabId: String? = null,
) {
    // This scope is tied to the composable and launches the suspending sign-in from a click.
    val scope = rememberCoroutineScope()
    // A caller may open the menu on the boat picker or on a settings page ("settings", "settings-controls", ...).
    val initialTab = when (initialTabId) {
        "settings" -> SettingsTab.Game
        "settings-controls" -> SettingsTab.Controls
        "settings-account" -> SettingsTab.Account
        "settings-guide" -> SettingsTab.Guide
        else -> null
    }
    // Chosen once, on first composition. The boat picker wins over a settings page when both are
    // asked for, and with neither no panel shows. Later changes to showBoatShop or initialTabId
    // reopen nothing.
    var panel by remember {
        mutableStateOf(if (showBoatShop) UtilityPanel.Kart else if (initialTab != null) UtilityPanel.Settings else null)
    }
    // Defaults to the game page; onSettings and onGamepad also set it just before they open the
    // panel.
    var settingsTab by remember { mutableStateOf(initialTab ?: SettingsTab.Game) }
    var roomSheet by remember { mutableStateOf<RoomSheet?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // Rebuilt on each composition, so it reflects the current preferences and the global progress,
    // account and premium state. The boat falls back through PlayerProgress.playable. animate is
    // true only while no panel, room sheet or rename sheet is open, which stills the wordmark and
    // turntable behind overlays.
    val state = HomeState(
        displayName = preferences.displayName,
        progress = PlayerProgress.progress,
        boat = PlayerProgress.playable(preferences.boat),
        arenaId = preferences.arenaId,
        signedIn = AccountSession.account != null,
        signInBusy = AccountSession.signInBusy,
        premiumOwned = PremiumBoats.hasAccess,
        animate = panel == null && roomSheet == null && !renaming,
    )
    // onSignIn is null while signed in or without native sign-in, and that hides the profile's
    // sign-in chip. onRename also marks the tag as chosen. onPremium opens the paywall with an
    // empty callback, so a purchase made from there selects no boat.
    val actions = HomeActions(
        onPlay = {
            // A saved map made active is put back in front, as another match may have switched arenas since.
            ArenaLibrary.applySavedSelection()
            // A boat that is no longer unlocked (premium after sign-out) falls back to the default.
            onOfflineMatch(
                preferences.toMatchConfig().copy(
                    playerBoatId = state.boat.id,
                    arenaId = ArenaLibrary.arenaIdForOfflinePlay(preferences.arenaId),
                ),
            )
        },
        onCreateRoom = { roomSheet = RoomSheet.Create },
        onJoinRoom = { roomSheet = RoomSheet.Join },
        onLocalParty = onLocalGame,
        onBoats = { panel = UtilityPanel.Kart },
        onRename = { name -> onPreferencesChange(preferences.copy(displayName = name, gamerTagChosen = true)) },
        onSignIn = if (AccountSession.hasNativeSignIn && !state.signedIn) ({ scope.launch { AccountSession.signIn() } }) else null,
        onSelectArena = { id -> onPreferencesChange(preferences.copy(arenaId = id)) },
        onPremium = { PremiumBoats.requestBoat(true) {} },
        onSettings = { settingsTab = SettingsTab.Game; panel = UtilityPanel.Settings },
        onGamepad = { settingsTab = SettingsTab.Controls; panel = UtilityPanel.Settings },
        onOpenEditor = onWorldBuilder,
    )
    // The overlay shows at most one sheet, in this order: rename, then a room sheet, then a panel.
    // Renaming from settings sets renaming while panel stays Settings, so closing the rename sheet
    // returns to the settings sheet.
    MenuStage(
        overlay = {
            when {
                // Saving goes through actions.onRename, so the new name also sets gamerTagChosen,
                // and then the sheet closes; closing without saving keeps the old name.
                renaming -> RenameSheet(state.displayName, onSave = { actions.onRename(it); renaming = false }, onClose = { renaming = false })
                roomSheet == RoomSheet.Create -> MenuOverlay({ roomSheet = null }) {
                    SheetHeader("CREATE ROOM", "FRIENDS JOIN WITH ITS CODE") { roomSheet = null }
                    // Each choice clears roomSheet before calling out, so the sheet is already
                    // gone when the caller runs.
                    MenuNavyPill("ONLINE ROOM", "OVER THE INTERNET", MenuGlyph.Globe, { roomSheet = null; onCreateOnlineMatch() }, Modifier.fillMaxWidth())
                    MenuNavyPill("LAN ROOM", "ON THIS NETWORK", MenuGlyph.Pin, { roomSheet = null; onHostLanGame() }, Modifier.fillMaxWidth())
                }
                roomSheet == RoomSheet.Join -> JoinSheet(
                    onJoinOnline = { roomSheet = null; onJoinOnlineMatch(it) },
                    onJoinLan = { roomSheet = null; onJoinLanGame(it) },
                    onClose = { roomSheet = null },
                )
                // The picker writes picks straight through onPreferencesChange; only its close
                // button clears panel.
                panel == UtilityPanel.Kart -> BoatPicker(preferences, onPreferencesChange, actions.onPremium) { panel = null }
                panel == UtilityPanel.Settings -> SettingsSheet(
                    tab = settingsTab,
                    onTab = { settingsTab = it },
                    preferences = preferences,
                    onPreferencesChange = onPreferencesChange,
                    onRename = { renaming = true },
                    onClose = { panel = null },
                )
            }
        },
    ) {
        // The name in the profile card opens the rename sheet through this lambda.
        HomeLayout(state, actions, preferences.botCount) { renaming = true }
    }
}

@Composable
private fun HomeLayout(state: HomeState, actions: HomeActions, bots: Int, onEditName: () -> Unit) {
    // Every part is pinned by alignment inside one Box: wordmark and profile at the top, arena
    // list on the left, boat in the centre, room pills on the right and the dock at the bottom
    // centre.
    Box(Modifier.fillMaxSize().padding(mdp(28))) {
        MenuWordmark(Modifier.align(Alignment.TopStart), animated = state.animate)
        Row(Modifier.align(Alignment.TopEnd), horizontalArrangement = Arrangement.spacedBy(mdp(12))) {
            ProfileCard(state, actions.onSignIn, onEditName)
            MenuSettingsButton(actions.onSettings)
        }
        ArenaPicker(state.arenaId, actions.onSelectArena, Modifier.align(Alignment.CenterStart).width(mdp(300)))
        Column(
            Modifier.align(Alignment.Center).width(mdp(460)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(mdp(8)),
        ) {
            // The turntable spins the boat's model once it has loaded; until then the still card shows.
            val showcase = Modifier.fillMaxWidth().height(mdp(250)).clickable(onClick = actions.onBoats)
            val model = BoatModels.get(state.boat)
            if (model != null) MenuBoatTurntable(model, showcase, animate = state.animate) else MenuBoatCard(state.boat, showcase)
            Text(state.boat.label, color = MenuInk, fontSize = msp(30), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Text(state.boat.tagline, color = MenuInk, fontSize = msp(14), fontWeight = FontWeight.Bold)
            MenuHomeChip("CHANGE BOAT", MenuGlyph.Boat, actions.onBoats, Modifier.width(mdp(260)))
        }
        Column(
            Modifier.align(Alignment.CenterEnd).width(mdp(330)),
            verticalArrangement = Arrangement.spacedBy(mdp(16)),
        ) {
            MenuNavyPill("CREATE ROOM", "ONLINE OR LAN", MenuGlyph.Plus, actions.onCreateRoom, Modifier.fillMaxWidth())
            MenuNavyPill("JOIN ROOM", "ENTER A CODE", MenuGlyph.Globe, actions.onJoinRoom, Modifier.fillMaxWidth())
        }
        Row(
            Modifier.align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.spacedBy(mdp(16)),
            verticalAlignment = Alignment.Bottom,
        ) {
            actions.onLocalParty?.let { MenuDockTile("LOCAL PARTY", "COUCH CO-OP", MenuGlyph.People, false, it, Modifier.width(mdp(170))) }
            // A saved map made in the editor replaces the picked arena in offline play.
            val arena = ArenaStore.activeName?.let { "MAP $it" } ?: arenaName(state.arenaId)
            // Names the active editor map when one is set. Otherwise it uses the roster name of
            // the picked arena, or its raw id when the roster lacks it. With bots 3 and no active
            // map it reads VS 3 BOTS followed by that arena name in capitals.
            MenuPlayPill("VS $bots BOTS · ${arena.uppercase()}", actions.onPlay, Modifier.width(mdp(440)))
            MenuDockTile("CONTROLS", "GAMEPAD", MenuGlyph.Pad, false, actions.onGamepad, Modifier.width(mdp(170)))
            // The editor tile appears only when a world-builder callback was given.
            actions.onOpenEditor?.let { MenuDockTile("WORLD BUILDER", "EDIT ARENAS", MenuGlyph.Map, true, it, Modifier.width(mdp(170))) }
        }
    }
}

/** Gamer tag (tap to rename), level bar and the sign-in chip while signed out. */
@Composable
private fun ProfileCard(state: HomeState, onSignIn: (() -> Unit)?, onEditName: () -> Unit) {
    Column(
        Modifier.width(mdp(300)).clip(RoundedCornerShape(mdp(14))).background(MenuNavy).padding(mdp(12)),
        verticalArrangement = Arrangement.spacedBy(mdp(6)),
    ) {
        Text(
            state.displayName, Modifier.clickable(onClick = onEditName),
            color = Color.White, fontSize = msp(20), fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        LevelBar(state.progress)
        // The sign-in chip shows only when onSignIn is non-null, and its label switches to SIGNING
        // IN… while AccountSession reports a sign-in in progress.
        onSignIn?.let {
            MenuHomeChip(if (state.signInBusy) "SIGNING IN…" else "SIGN IN", MenuGlyph.People, it, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ArenaPicker(selected: String, onSelect: (String) -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(mdp(10))) {
        Text("ARENA", color = MenuInk, fontSize = msp(14), fontWeight = FontWeight.Black)
        // Only shipped arenas are listed, and the one whose id equals selected is drawn yellow. A
        // click calls onSelect, which the menu stores as the preferred arenaId.
        ArenaRoster.shipped.forEach { arena ->
            val chosen = arena.id == selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(mdp(12)))
                    .background(if (chosen) MenuYellow else MenuNavy)
                    .clickable { onSelect(arena.id) }.padding(mdp(8)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(mdp(10)),
            ) {
                Image(
                    painterResource(arenaArt(arena.id)), null,
                    Modifier.size(mdp(96), mdp(54)).clip(RoundedCornerShape(mdp(8))), contentScale = ContentScale.Crop,
                )
                Text(arena.name.uppercase(), color = if (chosen) MenuInk else Color.White, fontSize = msp(15), fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Any id other than the two named arenas, including one outside the roster, gets the Beacon Bay
 * art.
 */
internal fun arenaArt(id: String) = when (id) {
    "tropical-forest" -> Res.drawable.map_tropical_forest
    "arctic-vale" -> Res.drawable.map_arctic_vale
    else -> Res.drawable.map_beacon_bay
}

/**
 * Falls back to the id itself when no shipped arena has it, so any stored arena id still gets a
 * label.
 */
private fun arenaName(id: String): String = ArenaRoster.shipped.firstOrNull { it.id == id }?.name ?: id

/**
 * Picks [boat] when the player may drive it: a free boat needs its unlock level, a premium boat
 * goes through the paywall, which applies the pick only once paid.
 */
internal fun selectBoat(boat: Boat, preferences: PlayerPreferences, onPreferencesChange: (PlayerPreferences) -> Unit) {
    // A free boat below its unlock level is refused outright. A premium boat is not checked
    // against its level here and goes straight to requestBoat; the callback handed over is what
    // stores the new boatId.
    if (!boat.premium && !PlayerProgress.isUnlocked(boat)) return
    PremiumBoats.requestBoat(boat.premium) { onPreferencesChange(preferences.copy(boatId = boat.id)) }
}

@Composable
private fun BoatPicker(
    preferences: PlayerPreferences,
    onPreferencesChange: (PlayerPreferences) -> Unit,
    onPremium: () -> Unit,
    onClose: () -> Unit,
) {
    MenuOverlay(onClose) {
        SheetHeader("BOATS", "LEVEL UP TO UNLOCK · PREMIUM HULLS", onClose)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(mdp(10))) {
            // Every boat is listed, locked ones included, so clicks on locked cards fall to
            // selectBoat's checks. The status shows PREMIUM first for a premium boat without
            // access, then the level lock, then SELECTED for the boat playable resolves from
            // preferences, and otherwise READY.
            Boat.entries.forEach { boat ->
                val chosen = boat == PlayerProgress.playable(preferences.boat)
                val status = when {
                    boat.premium && !PremiumBoats.hasAccess -> "PREMIUM"
                    !PlayerProgress.isUnlocked(boat) -> "LV ${boat.unlockLevel}"
                    chosen -> "SELECTED"
                    else -> "READY"
                }
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(mdp(12)))
                        .background(if (chosen) MenuYellow else MenuNavyLip)
                        .clickable { selectBoat(boat, preferences, onPreferencesChange) }.padding(mdp(6)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(mdp(4)),
                ) {
                    MenuBoatCard(boat, Modifier.fillMaxWidth().height(mdp(90)))
                    Text(boat.label, color = if (chosen) MenuInk else Color.White, fontSize = msp(13), fontWeight = FontWeight.Black, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (boat.premium) CrownIcon(Modifier.size(mdp(14)), MenuYellow)
                        Text(status, color = if (chosen) MenuInk else HomeMuted, fontSize = msp(11), fontWeight = FontWeight.Black)
                    }
                }
            }
        }
        // The unlock button disappears once premium access exists.
        if (!PremiumBoats.hasAccess) PrimaryArcadeButton("UNLOCK PREMIUM BOATS", onPremium, Modifier.fillMaxWidth())
    }
}

@Composable
private fun RenameSheet(current: String, onSave: (String) -> Unit, onClose: () -> Unit) {
    // Seeded from the current name when the sheet opens; every edit passes through GamerTags.edit
    // before it is kept.
    var text by remember { mutableStateOf(current) }
    // Recomputed on each composition. Null means the text is valid, and only then is SAVE shown,
    // which saves the GamerTags.clean form of the text.
    val problem = GamerTags.validationMessage(text)
    MenuOverlay(onClose) {
        SheetHeader("GAMER TAG", "UP TO ${GamerTags.MAX_LENGTH} LETTERS, DIGITS, SPACE _ -", onClose)
        MenuTextField(text) { text = GamerTags.edit(it) }
        problem?.let { Text(it, color = MenuYellow, fontSize = msp(13), fontWeight = FontWeight.Bold) }
        if (problem == null) PrimaryArcadeButton("SAVE", { onSave(GamerTags.clean(text)) }, Modifier.fillMaxWidth())
    }
}

@Composable
private fun JoinSheet(onJoinOnline: (String) -> Unit, onJoinLan: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One HTTP client serves each open join sheet and is shared by the nearby lookup and the code
    // check; the DisposableEffect closes it when the sheet leaves composition.
    val http = remember { playHttpClient() }
    DisposableEffect(http) { onDispose { http.close() } }
    var code by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var nearby by remember { mutableStateOf<List<LanGame>>(emptyList()) }
    // Fetched once when the sheet opens; the list is not refreshed while the sheet stays open.
    LaunchedEffect(http) { nearby = LanGames.nearby(http) }
    MenuOverlay(onClose) {
        SheetHeader("JOIN ROOM", "TYPE THE ${RoomCodes.LENGTH}-LETTER CODE", onClose)
        // Input is normalised on every change, and the join button appears only once the
        // normalised code is valid and no check is running.
        MenuTextField(code) { code = RoomCodes.normalize(it) }
        if (RoomCodes.isValid(code) && !checking) {
            PrimaryArcadeButton("JOIN $code", {
                // Setting checking hides the button, so one code is checked only once. The
                // launched check runs on this sheet's scope and then calls the matching join,
                // whose caller clears roomSheet and closes the sheet.
                checking = true
                // A code the LAN relay knows joins the LAN game, any other one the online room.
                scope.launch { if (LanGames.isLanCode(http, code)) onJoinLan(code) else onJoinOnline(code) }
            }, Modifier.fillMaxWidth())
        }
        if (checking) Text("Looking for the room…", color = Color.White, fontSize = msp(13))
        if (nearby.isNotEmpty()) Text("GAMES NEARBY", color = MenuYellow, fontSize = msp(12), fontWeight = FontWeight.Black)
        // Rooms already in a match are hidden. A tap joins over LAN directly with the listed code,
        // skipping the code check.
        nearby.filter { !it.inMatch }.forEach { game ->
            MenuHomeChip("${game.code} · ${game.players} ABOARD ${game.arena.uppercase()}".trim(), MenuGlyph.Pin, { onJoinLan(game.code) }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun MenuTextField(value: String, onChange: (String) -> Unit) {
    // Single-line field styled for the dark sheet; the caller's onChange decides what text is
    // kept.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true,
        textStyle = androidx.compose.ui.text.TextStyle(fontSize = msp(22), fontWeight = FontWeight.Black),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = Color.White, cursorColor = MenuYellow,
            focusedBorderColor = MenuYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
        ),
    )
}

/** Dimmed backdrop with a centred sheet; a tap outside the sheet closes it. */
@Composable
internal fun MenuOverlay(onClose: () -> Unit, content: @Composable () -> Unit) {
    // The backdrop uses its own interaction source and no indication, so a tap outside the sheet
    // closes it without a ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable on the sheet consumes taps inside it, so they never reach the
        // backdrop and close the overlay.
        MenuSheet(
            Modifier.widthIn(max = mdp(980)).padding(mdp(24))
                .clickable(remember { MutableInteractionSource() }, null) {},
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(mdp(12))) { content() }
        }
    }
}

/** Sheet title with its kicker and the close button. */
@Composable
internal fun SheetHeader(title: String, kicker: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title column the spare width, which pushes the close button to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = msp(28), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Text(kicker, color = MenuYellow, fontSize = msp(12), fontWeight = FontWeight.Black)
        }
        MenuCloseButton(onClose)
    }
}

/** The menu wordmark, used as the logo of the welcome screen. */
@Composable
fun IconMenuLogo(modifier: Modifier = Modifier) = MenuWordmark(modifier)

/** "LV n", the bar toward the next level and the XP into it. */
@Composable
fun LevelBar(progress: LevelProgress) {
    Column(verticalArrangement = Arrangement.spacedBy(hd(3))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LV ${progress.level}", Modifier.weight(1f), color = MenuYellow, fontSize = hsp(14), fontWeight = FontWeight.Black)
            Text("${progress.xpIntoLevel} / ${progress.xpForNextLevel} XP", color = HomeMuted, fontSize = hsp(10), fontWeight = FontWeight.Black)
        }
        Box(Modifier.fillMaxWidth().height(hd(8)).clip(RoundedCornerShape(hd(4))).background(MenuNavyLip)) {
            // The inner bar's width is progress.fraction of the track: 0.25 fills a quarter and 1
            // fills the full width.
            Box(Modifier.fillMaxWidth(progress.fraction).height(hd(8)).background(MenuYellow).border(hd(1), MenuInk.copy(alpha = 0.2f)))
        }
    }
}
