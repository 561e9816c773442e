package io.rennetec.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import io.rennetec.audio.PlatformAudio
import io.rennetec.auth.AccountSession
import io.rennetec.authority.LanHost
import io.rennetec.boats.BoatModels
import io.rennetec.editor.ArenaLibrary
import io.rennetec.editor.ArenaStore
import io.rennetec.game.ArenaRoster
import io.rennetec.game.LocalParty
import io.rennetec.net.ClientHello
import io.rennetec.net.LanGames
import io.rennetec.net.LocalPads
import io.rennetec.net.NetClient
import io.rennetec.net.NetState
import io.rennetec.net.OnlineSession
import io.rennetec.net.PhonePadHost
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoats
import io.rennetec.purchases.PremiumBoatsPaywall
import io.rennetec.settings.GamerTags
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PlayerPreferences
import io.rennetec.settings.PreferencesStore
import io.rennetec.ui.components.showTouchControls
import io.rennetec.ui.editor.MapEditorScreen
import io.rennetec.ui.input.DeviceHaptics
import io.rennetec.ui.screens.GameScreen
import io.rennetec.ui.screens.LocalPartyScreen
import io.rennetec.ui.screens.LoginScreen
import io.rennetec.ui.screens.MainMenuScreen
import io.rennetec.ui.screens.OnlineLobbyScreen
import io.rennetec.ui.screens.PhonePadScreen

@Composable
fun RenneTecApp() {
    var screen by rememberSaveable { mutableStateOf(AppScreen.Menu) }
    // Whatever server URL was saved is replaced with the default on every load, so connections
    // always target PlayerPreferences.DEFAULT_SERVER_URL.
    var preferences by remember { mutableStateOf(PreferencesStore.load().copy(serverUrl = PlayerPreferences.DEFAULT_SERVER_URL)) }
    var activeMatch by remember { mutableStateOf(MatchConfig.default) }
    var localParty by remember { mutableStateOf<LocalParty?>(null) }
    var matchSessionId by remember { mutableStateOf(0) }
    var gameMounted by remember { mutableStateOf(false) }
    var onlineSession by remember { mutableStateOf<OnlineSession?>(null) }
    val netScope = rememberCoroutineScope()
    // Connection parameters of the current attempt, kept for "Retry".
    var lastIntent by remember { mutableStateOf("create") }
    var lastJoinCode by remember { mutableStateOf("") }
    // The embedded LAN authority for a hosted match (`lan://` connections).
    var lanHost by remember { mutableStateOf<LanHost?>(null) }
    // The last connection attempt, replayable by Retry.
    var retry by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The session's state while there is one, otherwise a fixed Idle.
    val onlineState by if (onlineSession != null) {
        // The read switches source when the session changes, so a newly created session's state
        // flow is collected from then on.
        onlineSession!!.state.collectAsState()
    } else {
        remember { mutableStateOf<NetState>(NetState.Idle) }
    }
    // The round currently being shown, announced by the opening handshake
    // (-1 = no live online match). Recorded when the game screen is entered so
    // only a fresh round — not the match already on screen — pulls play in.
    var onlineRoundId by remember { mutableStateOf(-1) }

    // Closes both the session and an embedded LAN host; a hosted match has both, and dropping only
    // the session would leave the host running.
    fun leaveOnline() {
        onlineSession?.close()
        onlineSession = null
        lanHost?.close()
        lanHost = null
    }

    fun hello(intent: String, roomCode: String) = ClientHello(
        version = 5,
        displayName = preferences.displayName,
        boatId = PlayerProgress.playable(preferences.boat).id,
        intent = intent,
        roomCode = roomCode,
        arenaId = preferences.arenaId,
        hasPremium = PremiumBoats.hasAccess,
        contentFingerprint = ArenaRoster.contentFingerprint
    )

    fun persist(prefs: PlayerPreferences) {
        // Only the sanitized copy is kept in state and saved, so both always hold the same values.
        val clean = prefs.sanitized()
        preferences = clean
        PreferencesStore.save(clean)
    }
    fun closePhonePairing() { LocalPads.phones?.close(); LocalPads.phones = null }
    fun returnToMenu() {
        leaveOnline()
        localParty = null
        closePhonePairing()
        screen = AppScreen.Menu
    }

    fun enterOnlineMatch() {
        localParty = null
        // The match settings come from the server's welcome; without one the
        // local preferences are used.
        val welcome = (onlineSession?.state?.value as? NetState.InMatch)?.welcome
        activeMatch = welcome?.toMatchConfig() ?: preferences.toMatchConfig().sanitized()
        // A welcome without a live session leaves -1, which keeps the round watcher from pulling
        // play back in.
        onlineRoundId = welcome?.roundId ?: -1
        // Every match start bumps matchSessionId; the mounted game screen receives it on each
        // start.
        matchSessionId += 1
        gameMounted = true
        screen = AppScreen.Game
    }

    // Host a LAN match on this device: an embedded authority runs it with the
    // rules from the preferences, and the host player connects to it in-process.
    fun hostLan() {
        leaveOnline()
        // Set before anything is built, so Retry repeats the same kind of attempt; joinLan
        // captures the code for the same reason.
        retry = ::hostLan
        val host = LanHost(preferences.displayName, preferences.toMatchConfig())
        lanHost = host
        val hello = hello("create", "")
        // The host player reaches the embedded authority in-process through connectHostPlayer
        // rather than over the network.
        val client = NetClient(netScope, connector = host::connectHostPlayer)
        // Passed a placeholder URL; the client's in-process connector decides where it connects.
        val session = OnlineSession("lan://host", hello, netScope, client, lan = true)
        session.connect()
        onlineSession = session
    }

    // Join a LAN match hosted on another device by its code.
    fun joinLan(code: String) {
        leaveOnline()
        retry = { joinLan(code) }
        val session = OnlineSession(
            LanGames.joinUrl(code),
            hello("join", code),
            netScope,
            lan = true
        )
        session.connect()
        onlineSession = session
    }

    fun connectOnline(intent: String = lastIntent, roomCode: String = lastJoinCode) {
        lastIntent = intent
        lastJoinCode = roomCode
        // Clearing retry makes the lobby's Retry fall back to connectOnline(), which reuses
        // lastIntent and lastJoinCode.
        retry = null
        // Unlike leaveOnline, any LAN host stays as it is; only the session is closed.
        onlineSession?.close()
        onlineSession = OnlineSession(
            serverUrl = PlayerPreferences.DEFAULT_SERVER_URL,
            hello = ClientHello(
                version = 5,
                displayName = preferences.displayName,
                boatId = PlayerProgress.playable(preferences.boat).id,
                intent = intent,
                roomCode = roomCode,
                arenaId = preferences.arenaId,
                hasPremium = PremiumBoats.hasAccess,
                contentFingerprint = ArenaRoster.contentFingerprint
            ),
            scope = netScope
        ).also { it.connect() }
    }

    // While in the game, a newly announced online round restarts the match.
    LaunchedEffect(onlineState) {
        val live = onlineState as? NetState.InMatch ?: return@LaunchedEffect
        // Restarts only while the game screen is showing and a round was recorded on entry; a
        // welcome with the same roundId is the match already on screen, and -1 means the game was
        // entered offline, so neither triggers a restart.
        if (screen == AppScreen.Game && onlineRoundId != -1 && live.welcome.roundId != onlineRoundId) {
            enterOnlineMatch()
        }
    }

    // Load the saved arena selection and the player's progress once.
    remember { ArenaLibrary.applySavedSelection() }
    remember { PlayerProgress.load() }

    LaunchedEffect(Unit) {
        AccountSession.initialize()
        PremiumBoats.initialize()
    }
    // Prepare audio and haptics, then preload the boat models.
    LaunchedEffect(Unit) {
        PlatformAudio.prepare()
        DeviceHaptics.prepare()
        BoatModels.preloadAll()
    }

    // Start phone pairing when Local Party is entered.
    LaunchedEffect(screen) {
        // The pairing host is created only if none exists, so returning to Local Party keeps
        // phones already paired.
        if (screen == AppScreen.LocalParty && LocalPads.phones == null) {
            LocalPads.phones = PhonePadHost(netScope)
        }
    }

    // After an account deletion, reset the preferences and return to the menu.
    val epoch = AccountSession.deletionRevision
    LaunchedEffect(epoch) {
        // The effect also runs on first composition; revision 0 means no deletion happened, so
        // nothing is reset then.
        if (AccountSession.deletionRevision > 0) {
            preferences = PlayerPreferences.default
            // Unmounting the game screen drops any match in progress before returning to the menu.
            gameMounted = false
            returnToMenu()
        }
    }

    Box(Modifier.fillMaxSize()) {
        val account = AccountSession.account
        // Neither a signed-in account nor guest mode shows only the login screen, and nothing
        // below renders.
        if (account == null && !AccountSession.guest) {
            LoginScreen()
            return@Box
        }

        // Assign a gamer tag the FIRST time the player reaches the menu.
        if (!preferences.gamerTagChosen) {
            // The tag is saved once; persist sets gamerTagChosen, so on the next composition this
            // branch is skipped and the menu appears.
            LaunchedEffect(Unit) {
                persist(preferences.copy(displayName = GamerTags.random(), gamerTagChosen = true))
            }
            return@Box
        }

        // Kept mounted once a match has started; it is told whether the game
        // screen is the current one.
        if (gameMounted) GameScreen(activeMatch, preferences, ::persist, ::returnToMenu, onlineSession, screen == AppScreen.Game, matchSessionId, { screen = AppScreen.OnlineLobby }, localParty, { screen = AppScreen.LocalParty })
        when (screen) {
            AppScreen.Menu -> MainMenuScreen(
                preferences = preferences,
                onPreferencesChange = ::persist,
                onOfflineMatch = { match ->
                    localParty = null
                    activeMatch = match.sanitized()
                    matchSessionId += 1
                    gameMounted = true
                    screen = AppScreen.Game
                },
                onCreateOnlineMatch = {
                    connectOnline("create")
                    screen = AppScreen.OnlineLobby
                },
                onJoinOnlineMatch = { code ->
                    connectOnline("join", code)
                    screen = AppScreen.OnlineLobby
                },
                onWorldBuilder = if (ArenaStore.isEditorEnabled) ({ screen = AppScreen.Editor }) else null,
                onLocalGame = { screen = AppScreen.LocalParty },
                onHostLanGame = {
                    hostLan()
                    screen = AppScreen.OnlineLobby
                },
                onJoinLanGame = { code ->
                    joinLan(code)
                    screen = AppScreen.OnlineLobby
                }
            )
            AppScreen.LocalParty -> LocalPartyScreen(preferences, localParty,
                onBegin = { party, match -> localParty = party; activeMatch = match; matchSessionId += 1; gameMounted = true; screen = AppScreen.Game },
                onBack = ::returnToMenu,
                // Phone pairing is offered only where touch controls are shown.
                onPhonePad = if (showTouchControls()) {
                    {
                        // Any phone pairing is closed and the party cleared before the PhonePad
                        // screen opens.
                        closePhonePairing()
                        localParty = null
                        screen = AppScreen.PhonePad
                    }
                } else {
                    null
                })
            AppScreen.PhonePad -> PhonePadScreen(preferences, ::persist, onBack = { screen = AppScreen.LocalParty })
            AppScreen.OnlineLobby -> OnlineLobbyScreen(
                session = onlineSession,
                preferences = preferences,
                onStartMatch = { onlineSession?.startMatch() },
                onReconnect = { onlineSession?.reconnect() },
                onRetry = { retry?.invoke() ?: connectOnline() },
                onEnterMatch = ::enterOnlineMatch,
                onCancel = {
                    returnToMenu()
                }
            )
            // Nothing is drawn here; the always-mounted GameScreen above is shown as current.
            AppScreen.Game -> Unit
            AppScreen.Editor -> MapEditorScreen(
                onBack = { screen = AppScreen.Menu },
                onTestDrive = {
                    localParty = null
                    activeMatch = preferences.toMatchConfig().copy(arenaId = "").sanitized()
                    matchSessionId += 1
                    gameMounted = true
                    screen = AppScreen.Game
                }
            )
        }

        PremiumBoatsPaywall()
    }
}
