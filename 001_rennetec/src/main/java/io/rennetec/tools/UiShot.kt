/*
 * Renders one app screen headlessly into a PNG through Compose's ImageComposeScene and, for some
 * screens, drives synthetic touch input and checks the result. main hands its positional arguments
 * to uiShot, which either fans out a batch (welcome or polish) by calling itself once per size, or
 * composes a single screen chosen by name. Gameplay screens first get a frozen snapshot from
 * simulate. The composition's callbacks write into local variables such as touchInput, pauseTaps,
 * touchLayout, roomStartTaps and roomMapChoice, and the post-render checks read those variables. A
 * failed check throws IllegalStateException, and the scene is closed in a finally block either
 * way.
 */
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package io.rennetec.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import io.rennetec.auth.AccountSession
import io.rennetec.boats.Boat
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.game.LocalController
import io.rennetec.game.LocalParty
import io.rennetec.game.LocalSeat
import io.rennetec.game.PickupKind
import io.rennetec.game.PlayerInput
import io.rennetec.net.PhonePadClient
import io.rennetec.net.ServerRoom
import io.rennetec.progression.MatchAward
import io.rennetec.progression.PlayerProgress
import io.rennetec.purchases.PremiumBoatsSheet
import io.rennetec.render.ComposePerspectiveRenderer
import io.rennetec.render.gpu.MenuBoatQuality
import io.rennetec.settings.MatchConfig
import io.rennetec.settings.PhonePadSettings
import io.rennetec.settings.PlayMode
import io.rennetec.settings.PreferencesStore
import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.components.GameHud
import io.rennetec.ui.components.TouchLayoutEditor
import io.rennetec.ui.components.VirtualControls
import io.rennetec.ui.components.homeScale
import io.rennetec.ui.components.touchFireDiameter
import io.rennetec.ui.components.touchStickDiameter
import io.rennetec.ui.editor.MapEditorScreen
import io.rennetec.ui.hud.TouchControlGeometry
import io.rennetec.ui.screens.ControllerSurface
import io.rennetec.ui.screens.LocalPartyScreen
import io.rennetec.ui.screens.LoginScreen
import io.rennetec.ui.screens.MainMenuScreen
import io.rennetec.ui.screens.MatchResultsScreen
import io.rennetec.ui.screens.OnlineLobbyScreen
import io.rennetec.ui.screens.RoomWaitingScreen
import io.rennetec.ui.theme.RenneTecTheme
import java.io.File
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Positional arguments are output path, screen name, width, height and simulation steps, and each
 * has a default in uiShot.
 */
fun main(args: Array<String>) = uiShot(args)

/**
 * Defaults when an argument is missing or not an integer: output build/ui-shot.png, screen
 * "editor" (which falls through to the map editor), 1600x1000, and 420 simulation steps.
 */
private fun uiShot(args: Array<String>) {
    // Welcome batch: each of the six landscape and portrait sizes becomes its own recursive call
    // that writes welcome-WxH.png, and only the 1440x900 call runs the guest-button check near the
    // end.
    if (args.firstOrNull() == "--welcome") {
        val output = args.getOrNull(1) ?: "build/welcome-shots"
        listOf(1440 to 900, 844 to 390, 667 to 375, 390 to 844, 1024 to 768, 768 to 1024).forEach { (width, height) ->
            uiShot(arrayOf("$output/welcome-${width}x$height.png", "welcome", width.toString(), height.toString()))
        }
        return
    }
    // Polish batch: 8 scenes at 2 sizes gives 16 images. The file name carries only the width, for
    // example menu-settings-844.png. The fifth argument, 180, sets the step count, which only the
    // touch-loaded scene uses.
    if (args.firstOrNull() == "--polish") {
        val output = args.getOrNull(1) ?: "build/polish-shots"
        val scenes = arrayOf(
            "menu-settings", "menu-boats", "menu-maps", "touch-loaded",
            "touch-editor", "room-host", "room-guest", "room-full",
        )
        for (scene in scenes) {
            listOf(844 to 390, 1024 to 768).forEach { (width, height) ->
                uiShot(arrayOf("$output/$scene-$width.png", scene, width.toString(), height.toString(), "180"))
            }
        }
        return
    }
    val out = File(args.getOrNull(0) ?: "build/ui-shot.png")
    val screen = args.getOrNull(1) ?: "editor"
    // Assigned on every call, both true and false, because the batch modes run many screens in one
    // process and this global would otherwise carry over from a previous screen.
    MenuBoatQuality.nativeRendering = screen.startsWith("menu-gpu")
    val w = args.getOrNull(2)?.toIntOrNull() ?: 1600
    val h = args.getOrNull(3)?.toIntOrNull() ?: 1000
    val steps = args.getOrNull(4)?.toIntOrNull() ?: 420
    // Eight seats means simulate adds seven bots next to the player.
    val touchSeats = 8
    // "game" simulates six seats. Any name starting with "touch" simulates eight, including the
    // touch-editor names.
    val snapshot = if (screen == "game" || screen.startsWith("touch")) {
        simulate(steps, if (screen.startsWith("touch")) touchSeats else 6)
    } else null
    // Saved before composition so that later PreferencesStore.load calls, including the ones in
    // the menu and party branches, see a chosen gamer tag.
    if (screen.startsWith("menu") || screen.startsWith("results") || screen == "party") {
        PreferencesStore.save(PreferencesStore.load().copy(displayName = "WAVE RIDER", gamerTagChosen = true))
    }
    // The mobile menu preview lowers the boat preview cost: raster edge capped at 480, 30 frames
    // per second, background rendering and smooth upscaling.
    if (screen == "menu-mobile") {
        MenuBoatQuality.apply {
            backgroundRendering = true
            maxRasterEdge = 480
            maxFramesPerSecond = 30
            smoothUpscale = true
        }
    }
    // Shared between VirtualControls, which writes stick and fire state into it, and the touch
    // checks, which read it after each event.
    val touchInput = InputController()
    // These vars are captured by the composition's callbacks and inspected after rendering, so
    // they must be declared outside the ImageComposeScene content.
    var pauseTaps = 0
    var touchLayout: TouchControlLayout? = null
    var roomStartTaps = 0
    var roomMapChoice: String? = null
    // Density 1 makes one dp equal one pixel, which is why the checks below can use dp values like
    // touchStickDiameter.value directly as pixel offsets.
    ImageComposeScene(w, h, Density(1f)) {
        RenneTecTheme {
            Box(Modifier.fillMaxSize()) {
                when (screen) {
                    "results", "results-online", "results-tie" -> {
                        // A fresh engine snapshot supplies the karts, and only their scores and
                        // the seat names are overwritten.
                        val sample = GameEngine().snapshot()
                        val premiumPreview = MatchAward(
                            xp = 105, levelBefore = 2, levelAfter = 3,
                            unlockedBoats = listOf(Boat.Sunskipper),
                        )
                        // Seeds the award preview with 290 XP already earned, so the results
                        // screen shows a gain from a known starting value.
                        PlayerProgress.previewAward(premiumPreview, previewTotalXp = 290L)
                        // For "results-tie" every kart gets 3. Otherwise karts 0 to 5 get 4, 8, 6,
                        // 6, 2 and 1, so kart 2 and kart 3 share a value, and any kart past index
                        // 5 gets 0.
                        val base = sample.karts.mapIndexed { index, kart ->
                            val placement = when (screen) {
                                "results-tie" -> 3
                                else -> listOf(4, 8, 6, 6, 2, 1).getOrElse(index) { 0 }
                            }
                            kart.copy(score = placement)
                        }
                        // Six seat names line up with the six placements. One name is long, so the
                        // screen has to lay out an overlong label.
                        val result = sample.copy(
                            karts = base,
                            seatNames = listOf(
                                "Skipper", "Harbor Champion", "Long Online Skipper Name",
                                "Rift", "Ember", "Pixel",
                            ),
                        )
                        // The boolean is true only for "results-online". The two empty lambdas
                        // stand in for the screen's action callbacks.
                        MatchResultsScreen(result, screen == "results-online", {}, {})
                    }
                    "room-full", "room-host", "room-guest" -> {
                        // room-full fills eight members. Host and guest show three.
                        val players = if (screen == "room-full") {
                            listOf(
                                "CAPTAIN", "WAVE RIDER", "ISLAND EXPLORER", "REEF",
                                "NOVA", "RIPTIDE", "SUNSKIPPER", "SURGE",
                            )
                        } else {
                            listOf("CAPTAIN", "WAVE RIDER", "ISLAND EXPLORER")
                        }
                        // youAreHost is false only for room-guest. That decides which of the two
                        // expectations the room checks apply later.
                        val room = ServerRoom(
                            code = "BW9Q", arenaId = "tropical-forest", hostName = "CAPTAIN",
                            members = players, youAreHost = screen != "room-guest",
                        )
                        // onStartMatch and onArenaChange record into roomStartTaps and
                        // roomMapChoice, and the room checks read both after tapping.
                        RoomWaitingScreen(
                            room = room, onStartMatch = { roomStartTaps += 1 },
                            onCancel = {}, onArenaChange = { roomMapChoice = it },
                            onBotCountChange = {}, displayName = "WAVE RIDER",
                        )
                    }
                    "game" -> ComposePerspectiveRenderer.Scene(snapshot!!, Modifier.fillMaxSize(), null, null, true)
                    "touch", "touch-low", "touch-surge", "touch-loaded" -> {
                        // Only the player's kart is changed. Each touch variant sets one HUD
                        // state: low health, a loaded weapon with ammo, or an active machine gun.
                        val gameplay = snapshot!!.copy(karts = snapshot.karts.map { kart ->
                            if (!kart.isPlayer) kart else kart.copy(
                                health = if (screen == "touch-low") 20 else 100,
                                heldPickup = if (screen == "touch-loaded") PickupKind.DeckGun else null,
                                heldAmmo = if (screen == "touch-loaded") 12 else 0,
                                machineGunTimer = if (screen == "touch-surge") 3f else 0f,
                            )
                        })
                        // Box stacks its children in order, so the HUD and the controls draw over
                        // the renderer and receive touches before it.
                        ComposePerspectiveRenderer.Scene(gameplay, Modifier.fillMaxSize(), null, null, true)
                        // Each pause press counts into pauseTaps. The touch checks require exactly
                        // one.
                        GameHud(
                            snapshot = gameplay,
                            onPause = { pauseTaps += 1 },
                        )
                        // Anchored bottom-centre. The offsets the touch checks compute assume the
                        // stick sits 24 px in from the bottom-left corner and fire 24 px in from
                        // the bottom-right.
                        VirtualControls(
                            input = touchInput,
                            player = gameplay.karts.firstOrNull { it.isPlayer },
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                    }
                    "menu", "menu-mobile", "menu-online", "menu-maps", "menu-boats", "menu-gpu",
                    "menu-gpu-boats",
                    "menu-settings", "menu-settings-controls", "menu-settings-account", "menu-settings-guide" -> {
                        // Loaded after the WAVE RIDER save above. The boat is forced to Riptide
                        // only for menu-mobile, and the play mode is Online only for menu-online.
                        val prior = PreferencesStore.load()
                        // initialTabId strips the "menu-" prefix: "menu-settings-controls" becomes
                        // "settings-controls", while plain "menu" stays "menu" because it lacks
                        // the dash. showBoatShop is true for menu-boats and menu-gpu-boats.
                        MainMenuScreen(
                            preferences = prior.copy(
                                boatId = if (screen == "menu-mobile") Boat.Riptide.id else
                                    PreferencesStore.load().boatId,
                                playModeId = if (screen == "menu-online") PlayMode.Online.id else
                                    PlayMode.Offline.id,
                            ).sanitized(),
                            onPreferencesChange = {}, onOfflineMatch = {}, onCreateOnlineMatch = {},
                            onJoinOnlineMatch = {}, onWorldBuilder = null, onLocalGame = {},
                            onHostLanGame = {}, onJoinLanGame = {},
                            showBoatShop = screen == "menu-boats" || screen == "menu-gpu-boats",
                            initialTabId = screen.removePrefix("menu-"),
                        )
                    }
                    "touch-editor" -> TouchLayoutEditor(
                        initial = TouchControlLayout(),
                        onSave = { layout, _ -> touchLayout = layout },
                        onCancel = {},
                    )
                    "touch-editor-frame" -> TouchLayoutEditor(
                        initial = TouchControlLayout(
                            stickX = 0.12f, stickY = 0.80f, stickScale = 1.30f,
                        ),
                        onSave = { layout, _ -> touchLayout = layout },
                        onCancel = {},
                        inFrame = true,
                    )
                    "touch-editor-buttons", "touch-editor-gyro" -> TouchLayoutEditor(
                        initial = TouchControlLayout(),
                        onSave = { layout, _ -> touchLayout = layout },
                        onCancel = {},
                        inFrame = true,
                        scheme = if (screen == "touch-editor-gyro") TouchScheme.Tilt else TouchScheme.Buttons,
                    )
                    "pad-lobby" -> {
                        // remember keeps a single PhonePadClient across recompositions. The status
                        // passed below is given directly instead of being taken from this client.
                        val controller = rememberCoroutineScope().let { scope ->
                            remember { PhonePadClient(scope, "AB2Z", "Sofa", { _, _ -> }, "ws://127.0.0.1:9/pad") }
                        }
                        // Only this variant passes lobby = true in the Connected status.
                        ControllerSurface(
                            client = controller,
                            status = PhonePadClient.Status.Connected(1, "PLAYER 2", true, lobby = true),
                            settings = PhonePadSettings(TouchScheme.Stick.id),
                            onSettingsChange = {},
                            showGuide = false,
                            onClose = {},
                        )
                    }
                    "pad-buttons" -> {
                        val controller = rememberCoroutineScope().let { scope ->
                            remember { PhonePadClient(scope, "AB2Z", "Sofa", { _, _ -> }, "ws://127.0.0.1:9/pad") }
                        }
                        // The positional arguments follow the named call above: client, status,
                        // settings, onSettingsChange, showGuide, onClose. This one uses the
                        // Buttons scheme.
                        ControllerSurface(controller, PhonePadClient.Status.Connected(1, "PLAYER 2", true, false), PhonePadSettings(TouchScheme.Buttons.id), {}, false, {})
                    }
                    "pad-gyro" -> {
                        val controller = rememberCoroutineScope().let { scope ->
                            remember { PhonePadClient(scope, "AB2Z", "Sofa", { _, _ -> }, "ws://127.0.0.1:9/pad") }
                        }
                        // Same as pad-buttons but with the Tilt scheme.
                        ControllerSurface(controller, PhonePadClient.Status.Connected(1, "PLAYER 2", true, false), PhonePadSettings(TouchScheme.Tilt.id), {}, false, {})
                    }
                    "pad-settings" -> {
                        val controller = rememberCoroutineScope().let { scope ->
                            remember { PhonePadClient(scope, "AB2Z", "Sofa", { _, _ -> }, "ws://127.0.0.1:9/pad") }
                        }
                        // The only pad variant with showGuide true. It uses the Tilt scheme.
                        ControllerSurface(controller, PhonePadClient.Status.Connected(1, "PLAYER 2", true, false), PhonePadSettings(TouchScheme.Tilt.id), {}, true, {})
                    }
                    "pad-stick" -> {
                        val controller = rememberCoroutineScope().let { scope ->
                            remember { PhonePadClient(scope, "AB2Z", "Sofa", { _, _ -> }, "ws://127.0.0.1:9/pad") }
                        }
                        // Same as pad-buttons but with the Stick scheme.
                        ControllerSurface(controller, PhonePadClient.Status.Connected(1, "PLAYER 2", true, false), PhonePadSettings(TouchScheme.Stick.id), {}, false, {})
                    }
                    "party" -> {
                        // Despite its name, controller holds the sanitized preferences passed to
                        // the party screen.
                        val controller = PreferencesStore.load().sanitized()
                        // Two seats, one pad and one keyboard, each with its own boat id and
                        // display name.
                        val seats = listOf(
                            LocalSeat(LocalController.Pad("a"), "Xbox Wireless Controller", "riptide", "CAPTAIN"),
                            LocalSeat(LocalController.Keyboard, "Keyboard", "eclipse", "PLAYER 2"),
                        )
                        LocalPartyScreen(
                            preferences = controller,
                            party = LocalParty(seats),
                            onBegin = { _, _ -> },
                            onBack = {},
                            onPhonePad = null,
                        )
                    }
                    "lobby" -> {
                        // The lobby is composed with no session and the current preferences.
                        val prior = PreferencesStore.load()
                        OnlineLobbyScreen(
                            session = null, preferences = prior, onEnterMatch = {}, onCancel = {},
                        )
                    }
                    "paywall" -> PremiumBoatsSheet(
                        price = "₹249.00", busy = false, message = null,
                        onBuy = {}, onRestore = {}, onRetry = {}, onDismiss = {}, testStore = false,
                    )
                    "welcome" -> LoginScreen()
                    else -> MapEditorScreen({}, {})
                }
            }
        }
    }.let { scene -> try {
        // Eight untimed renders let composition, layout and launched effects settle before any
        // input or timed frames.
        repeat(8) { scene.render() }
        // Screens with the animated boat preview get 180 frames at real nanoTime, about 16 ms
        // apart, so roughly three seconds of animation and background rendering advance before
        // capture.
        if (screen == "menu-mobile" || screen.startsWith("menu-gpu")) {
            repeat(180) {
                scene.render(System.nanoTime())
                Thread.sleep(16)
            }
        }
        // Runs only for the gameplay touch screens (touch, touch-low, touch-surge, touch-loaded)
        // and excludes every touch-editor variant.
        if (screen.startsWith("touch") && !screen.startsWith("touch-editor")) {
            // With density 1 these dp sizes are pixels. For a 120 px stick at height 390, originY
            // is 390 − 24 − 60 = 306.
            val size = touchStickDiameter.value
            val actionSize = touchFireDiameter.value
            // Mirrors the controls' layout: a row padded 24 px along the bottom, with the stick at
            // its left end and the fire button at the foot of its right column.
            val (originX, originY) = 24f + size / 2f to h - 24f - size / 2f
            val (actionX, actionY) = w - 24f - actionSize / 2f to h - 24f - actionSize / 2f

            // Press at the stick centre, then move up and to the right in two steps. Negative y is
            // up on screen, so the check expects positive throttle and positive steer.
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(originX, originY), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(originX + 20f, originY - 30f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(originX + 24f, originY - 34f), true, PointerType.Touch)))
            scene.render()
            check(touchInput.throttle > 0.30f && touchInput.steer > 0.20f) { "Joystick did not steer and accelerate" }

            // One Press event lists both pointers, with pointer 1 still down at its dragged
            // position and pointer 2 newly down on fire, to test multitouch.
            scene.sendPointerEvent(PointerEventType.Press, listOf(
                ComposeScenePointer(PointerId(1), Offset(originX + 24f, originY - 34f), true, PointerType.Touch),
                ComposeScenePointer(PointerId(2), Offset(actionX, actionY), true, PointerType.Touch),
            ))
            scene.render()
            // Fire must register without the stick losing its throttle.
            check(touchInput.actionHeld && touchInput.throttle > 0.30f) { "Cannot fire while steering" }
            // Only pointer 2 is marked up in this event. The throttle must survive the release of
            // the other finger.
            scene.sendPointerEvent(PointerEventType.Release, listOf(
                ComposeScenePointer(PointerId(1), Offset(originX + 24f, originY - 34f), true, PointerType.Touch),
                ComposeScenePointer(PointerId(2), Offset(actionX, actionY), false, PointerType.Touch),
            ))
            scene.render()
            check(!touchInput.actionHeld && touchInput.throttle > 0.30f) { "Fire release interfered with steering" }

            // Lifting the stick finger must return steer and throttle to exactly zero, not just
            // near zero.
            scene.sendPointerEvent(PointerEventType.Release, listOf(
                ComposeScenePointer(PointerId(1), Offset(originX + 24f, originY - 34f), false, PointerType.Touch)
            ))
            scene.render()
            check(touchInput.steer == 0f && touchInput.throttle == 0f) { "Joystick stuck after release" }

            // The pause target is probed 34 px in from the top-right corner with a fresh pointer
            // id, so the earlier pointers play no part.
            val (pauseX, pauseY) = w - 34f to 34f
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(3), Offset(pauseX, pauseY), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(3), Offset(pauseX, pauseY), false, PointerType.Touch)))
            scene.render()
            check(pauseTaps == 1) { "Pause target is blocked" }
            println("Touch checks passed: steer, throttle, simultaneous fire, release, pause")
        }
        // Runs only for "touch-editor", which starts from a default TouchControlLayout.
        if (screen == "touch-editor") {
            // Exercise the same hit testing a pointer uses: drag from the default joystick.
            var layout = TouchControlLayout()
            val m = touchStickDiameter.value
            // Maps the normalized stick position to its pixel centre: 20 px left inset, 18 px top
            // inset, and the travel shrunk by the stick size. With w=844, m=120 and stickX=0.5,
            // maxX is 684 and x is 20 + 342 + 60 = 422.
            fun center(l: TouchControlLayout): Pair<Float, Float> {
                val sizeX = m
                val sizeY = m
                val maxX = w - 40f - sizeX
                val maxY = h - 36f - sizeY
                return 20f + maxX * l.stickX + sizeX / 2f to 18f + maxY * l.stickY + sizeY / 2f
            }

            // The drag ends 100 px right and 60 px up through an intermediate point, so a saved
            // layout should have a larger stickX and a smaller stickY.
            val (fromX, fromY) = center(layout)
            val toX = fromX + 100f
            val toY = fromY - 60f
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(fromX, fromY), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(fromX + 60f, fromY - 40f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(toX, toY), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(1), Offset(toX, toY), false, PointerType.Touch)))
            scene.render()

            // The panel is centered; its Save button click is the public persistence callback.
            val panelLeft = (w - 520f) / 2f
            // The 520 px panel is centred, so at w=1024 its left edge is 252 and the tap lands at
            // x=302, y=172.
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(panelLeft + 50f, 172f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(1), Offset(panelLeft + 50f, 172f), false, PointerType.Touch)))
            scene.render()

            // touchLayout is only assigned by onSave, so null here means the Save tap never
            // reached the button. layout still holds the default for comparison.
            val saved = touchLayout
            check(saved != null && saved.stickX > layout.stickX && saved.stickY < layout.stickY) { "Dragging and saving the touch layout did not retain the new position" }
            println("Touch editor checks passed: drag and save normalized position")
        }
        // Design space is 810 units tall, so density = h/810. At h=405 the density is 0.5 and
        // designWidth is w×2. The stick centre comes from the same geometry code the editor uses,
        // with the same initial layout.
        if (screen == "touch-editor-frame") {
            val density = h / 810f
            val layout = TouchControlLayout(stickX = 0.12f, stickY = 0.80f, stickScale = 1.30f)
            val stick = TouchControlGeometry.place(layout, designWidth = w / density).stick
            val fromX = stick.centerX * density
            val fromY = stick.centerY * density
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(fromX, fromY), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(fromX + 60f, fromY - 30f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Move, listOf(ComposeScenePointer(PointerId(1), Offset(fromX + 120f, fromY - 60f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(1), Offset(fromX + 120f, fromY - 60f), false, PointerType.Touch)))
            scene.render()
            // The panel is min(0.72w, 600) wide and centred. At w=1024 it is 600 wide, so its
            // right edge is 600 + 212 = 812 and the Save tap lands at x=514, y=40.
            val panelRight = (min(w * 0.72f, 600f) + (w - min(w * 0.72f, 600f)) / 2f)
            scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(panelRight - 298f, 40f), true, PointerType.Touch)))
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(1), Offset(panelRight - 298f, 40f), false, PointerType.Touch)))
            scene.render()
            val saved = touchLayout
            // Compared against the initial 0.12 and 0.80, after a drag of 120 px right and 60 px
            // up.
            check(saved != null && saved.stickX > 0.12f && saved.stickY < 0.80f) { "Dragging and saving the in-frame touch layout did not retain the new position" }
            println("In-frame touch editor checks passed: drag and save")
        }
        // Only the three room scenes reach here, and room-full shares the host expectations
        // because youAreHost is true for every scene except room-guest.
        if (screen.startsWith("room-")) {
            // Room tap points scale with homeScale, measured from the right edge for both targets
            // and from the bottom edge for the start action.
            val scale = homeScale(w.toFloat(), h.toFloat())
            // A tap is a Press followed by a Release on the same point, with a render after each
            // so the click is delivered.
            fun tap(x: Float, y: Float) {
                scene.sendPointerEvent(PointerEventType.Press, listOf(ComposeScenePointer(PointerId(1), Offset(x, y), true, PointerType.Touch)))
                scene.render()
                scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(PointerId(1), Offset(x, y), false, PointerType.Touch)))
                scene.render()
            }
            tap(w - 269f * scale, 82f * scale) // map card
            tap(w - 167f * scale, h - 104f * scale) // start action
            if (screen == "room-guest") {
                // A guest's taps must reach neither callback: no arena change and no start.
                check(roomMapChoice == null && roomStartTaps == 0) { "Guests must not configure/start the room" }
            } else {
                // The host's map-card tap must report "beacon-bay" in place of the room's starting
                // tropical-forest arena, and the start tap must count exactly once.
                check(roomMapChoice == "beacon-bay" && roomStartTaps == 1) { "Host map/start targets are blocked" }
            }
            println("Room checks passed: host map/start actions; guest controls read-only")
        }
        // The captured frame comes after all checks, so touch screens show their state after the
        // simulated releases. encodeToData returning null ends the run with an error.
        val image = scene.render()
        val png = image.encodeToData()?.bytes ?: error("Skia refused to encode the frame")
        // parentFile is null for a bare file name, in which case no directories are created.
        out.parentFile?.mkdirs()
        out.writeBytes(png)
        // The guest hit test uses fixed coordinates, (905, 311), which are valid only for the
        // 1440x900 layout. It runs after the PNG is written, so the image shows the screen before
        // the tap.
        if (screen == "welcome" && w == 1440 && h == 900) {
            // Guest mode must be off before the tap, so that the later check proves this tap
            // turned it on.
            check(!AccountSession.guest)
            listOf(PointerEventType.Press, PointerEventType.Release).forEach { event ->
                scene.sendPointerEvent(
                    event,
                    listOf(ComposeScenePointer(PointerId(1), Offset(905f, 311f), event == PointerEventType.Press, PointerType.Touch)),
                )
                scene.render()
            }
            // A Press and Release at the fixed point must have switched AccountSession into guest
            // mode.
            check(AccountSession.guest) { "Welcome guest button did not enter guest mode" }
            println("Welcome guest hit target passed")
        }
    } finally { scene.close() } }
    // Printed after the finally block has closed the scene, and only if no check threw.
    println("Wrote ${out.absolutePath} ($screen, ${w}x$h)")
}

/**
 * Seeds the engine with Random(7) so its random draws repeat between runs. It runs seats − 1 bots
 * on beacon-bay and returns the state after the given number of 1/60 s ticks, so 420 steps is
 * seven simulated seconds.
 */
private fun simulate(steps: Int, seats: Int = 6): GameSnapshot {
    val engine = GameEngine(Random(7))
    engine.resetMatch(MatchConfig(botCount = seats - 1, arenaId = "beacon-bay"))
    // The steer amplitude is 0.35 and one period takes about 1047 ticks. At tick 420 the angle is
    // 2.52 rad, so the steer is about 0.35 × 0.58 ≈ 0.20.
    repeat(steps) { tick ->
        // Full throttle with a slow sinusoidal steer.
        engine.update(1f / 60f, PlayerInput(1f, 0.35f * sin(tick * 0.006f)))
    }
    return engine.snapshot()
}
