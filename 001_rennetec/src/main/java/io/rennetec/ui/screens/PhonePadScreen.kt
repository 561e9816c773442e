/*
 * Lets this device act as a controller for a party shown on another screen. The join form passes
 * the entered text through PhonePadScanJoin, and join stores a PhonePadClient in shared state;
 * once that state is non-null the screen shows ControllerSurface instead of the form. On that
 * surface, a per-frame loop reads the stick's StickState, the held flags of the arrow and brake
 * pads and the device tilt, then sends steer and throttle through the client. Fire, back and start
 * are sent directly from their gesture handlers. Closing the pad closes the client and clears the
 * state, which brings the form back, and leaving the screen closes whatever client is current.
 */
package io.rennetec.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import io.rennetec.net.PhonePadClient
import io.rennetec.render.SplitScreen
import io.rennetec.settings.PhonePadSettings
import io.rennetec.settings.PlayerPreferences
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.components.HomeButton
import io.rennetec.ui.components.HomeDanger
import io.rennetec.ui.components.HomeMuted
import io.rennetec.ui.components.HomeScaffold
import io.rennetec.ui.components.MenuChoiceChip
import io.rennetec.ui.components.MenuCloseButton
import io.rennetec.ui.components.MenuInk
import io.rennetec.ui.components.MenuNavy
import io.rennetec.ui.components.MenuNavyLip
import io.rennetec.ui.components.MenuSettingsButton
import io.rennetec.ui.components.MenuYellow
import io.rennetec.ui.components.MenuYellowLip
import io.rennetec.ui.components.PrimaryArcadeButton
import io.rennetec.ui.components.hd
import io.rennetec.ui.components.homePanel
import io.rennetec.ui.components.hsp
import io.rennetec.ui.input.DeviceHaptics
import io.rennetec.ui.input.DeviceTilt
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The on-screen stick's axes, each -1..1 with up positive. */
class StickState {
    /**
     * Written by the stick's gesture handler and read by the frame loop; plain fields rather than
     * Compose state, so moving the stick never triggers a recomposition.
     */
    var x = 0f
    var y = 0f
}

/**
 * This device as a pad of a party on another screen: the party's code (or its join link) is
 * entered, then the controller surface sends stick, fire, back and start through [PhonePadClient].
 */
@Composable
fun PhonePadScreen(
    preferences: PlayerPreferences,
    onPreferencesChange: (PlayerPreferences) -> Unit,
    onBack: () -> Unit,
) {
    // Join blocks run in this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val scanError = remember { mutableStateOf<String?>(null) }
    val client = remember { mutableStateOf<PhonePadClient?>(null) }
    // The client is created with whatever preferences were current at join time, so this holder
    // lets its buzz callback read the vibration setting as it is now.
    val latestPreferences = rememberUpdatedState(preferences)
    // Keyed on Unit, so it is set up once, and on dispose it closes whichever client is current at
    // that moment, not the first one.
    DisposableEffect(Unit) { onDispose { client.value?.close() } }

    // The client state decides which view is shown: a live client replaces the whole form, and the
    // early return keeps the form from also being drawn.
    val pad = client.value
    if (pad != null) {
        // showGuide is false here, so the settings overlay starts closed. Closing the pad both
        // closes the client and clears the state, which returns to the form with the last code
        // still filled in.
        ControllerSurface(
            pad, pad.status, preferences.phonePad,
            { onPreferencesChange(preferences.copy(phonePad = it)) },
            false,
            { pad.close(); client.value = null },
        )
        return
    }
    HomeScaffold {
        Column(
            Modifier.align(Alignment.Center).widthIn(max = hd(440)).fillMaxWidth().homePanel(radius = 20).padding(hd(20)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(hd(8)),
        ) {
            Text("THIS DEVICE AS A PAD", color = MenuYellow, fontSize = hsp(11), fontWeight = FontWeight.Black)
            Text("JOIN A PARTY", color = Color.White, fontSize = hsp(26), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
            Text("Type the code the party screen shows, or paste its link.", color = HomeMuted, fontSize = hsp(12), fontWeight = FontWeight.Bold)
            // Every edit is trimmed, so spaces around a pasted link or code never reach the
            // parser.
            OutlinedTextField(
                code.value, { code.value = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(fontSize = hsp(22), fontWeight = FontWeight.Black),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = Color.White, cursorColor = MenuYellow,
                    focusedBorderColor = MenuYellow, unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                ),
            )
            // The message stays under the field until join clears it or a later scan replaces it.
            scanError.value?.let { Text(it, color = HomeDanger, fontSize = hsp(12), fontWeight = FontWeight.Bold) }
            // A typed code and a pasted link are read the same way as a scanned QR code.
            Button("JOIN", MenuYellow, MenuYellowLip, MenuInk) {
                // Each tap launches a new block with the text as it is at tap time, and with the
                // preferences of the current composition.
                scope.launch(block = PhonePadScanJoin(code.value, scanError, code, scope, preferences, client, latestPreferences))
            }
            // Leaves without touching the client state, which is always null while the form is
            // shown.
            Button("BACK", MenuNavyLip, Color(0xFF064A70), Color.White, onBack)
        }
    }
}

/** Opens a pad client for [code], replacing any earlier one; buzzes follow the vibration setting. */
internal fun join(
    scope: CoroutineScope,
    preferences: PlayerPreferences,
    code: MutableState<String>,
    scanError: MutableState<String?>,
    client: MutableState<PhonePadClient?>,
    latestPreferences: State<PlayerPreferences>,
) {
    // The old error is cleared first, so a successful join leaves no message behind.
    scanError.value = null
    // Any earlier client is closed before it is replaced, so one screen never drives two
    // connections.
    client.value?.close()
    // The display name is fixed when the client is made, but each buzz checks the latest vibration
    // setting. Turning vibration off mid-match therefore silences buzzes without reconnecting.
    client.value = PhonePadClient(scope, code.value, preferences.displayName, onBuzz = { ms, intensity ->
        if (latestPreferences.value.phonePad.vibration) DeviceHaptics.pulse(ms, intensity)
    })
}

/**
 * The pad itself: seat and link status, back/start, the steering of the chosen scheme, fire and,
 * for the self-driving schemes, the brake pedal. [showGuide] opens the pad settings first.
 */
@Composable
fun ControllerSurface(
    client: PhonePadClient,
    status: PhonePadClient.Status,
    settings: PhonePadSettings,
    onSettingsChange: (PhonePadSettings) -> Unit,
    showGuide: Boolean,
    onClose: () -> Unit,
) {
    // remember takes showGuide only on first composition; later changes to it do not reopen the
    // overlay.
    var settingsOpen by remember { mutableStateOf(showGuide) }
    // One StickState per surface, shared between the Stick's gesture handler and the frame loop
    // below.
    val stick = remember { StickState() }
    // Held flags written by the arrow and brake pads, and read by the frame loop.
    val left = remember { mutableStateOf(false) }
    val right = remember { mutableStateOf(false) }
    val brake = remember { mutableStateOf(false) }
    val scheme = settings.scheme
    // Only the schemes that steer by tilt need the sensor to run.
    val tilting = scheme.steersByTilt
    // Keyed on both values, so leaving a tilt scheme stops the sensor and changing the full-lock
    // angle restarts it with the new angle. The dispose step stops the sensor only if this run of
    // the effect started it.
    DisposableEffect(tilting, settings.tiltFullLockDegrees) {
        if (tilting) DeviceTilt.start(settings.tiltFullLockDegrees)
        onDispose { if (tilting) DeviceTilt.stop() }
    }
    // Lets the long-running loop see the newest settings without restarting when the scheme or its
    // flags change.
    val latest by rememberUpdatedState(settings)
    // Keyed on the client, so a new client restarts the loop. It sends once per frame until the
    // surface leaves composition and cancels it.
    LaunchedEffect(client) {
        while (true) {
            withFrameMillis {
                val s = latest
                // With the arrow scheme, right alone gives 1, left alone gives -1, and both or
                // neither give 0. The stick scheme uses its horizontal axis as is.
                val steer = when (s.scheme) {
                    TouchScheme.Stick -> stick.x
                    TouchScheme.Buttons -> (if (right.value) 1f else 0f) - (if (left.value) 1f else 0f)
                    // Inverting only flips the sign of the sensor's steer value.
                    TouchScheme.Tilt -> if (s.invertTilt) -DeviceTilt.steer else DeviceTilt.steer
                }
                // Brake wins over everything and sends full reverse. Either auto-throttle flag
                // sends full forward. Otherwise the stick's vertical axis is used.
                val throttle = when {
                    brake.value -> -1f
                    s.scheme.autoThrottle || s.stickAutoThrottle -> 1f
                    else -> stick.y
                }
                // Steer and throttle are sent every frame, even when they have not changed since
                // the last one.
                client.setStick(steer, throttle)
            }
        }
    }

    HomeScaffold {
        Column(Modifier.fillMaxSize().padding(hd(12)), verticalArrangement = Arrangement.spacedBy(hd(10))) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(hd(8))) {
                StatusPill(status, Modifier.weight(1f))
                // Only the press is sent; the release is ignored, so holding BACK or START sends
                // it once.
                HoldPad("BACK", { if (it) client.pressBack() }, Modifier.size(hd(80), hd(40)))
                HoldPad("START", { if (it) client.pressStart() }, Modifier.size(hd(80), hd(40)))
                // Opens and closes the same overlay that DONE closes.
                MenuSettingsButton({ settingsOpen = !settingsOpen })
                MenuCloseButton(onClose)
            }
            // Steering and actions are built as slot lambdas so the row below can place them in
            // either order.
            val steering: @Composable (Modifier) -> Unit = { modifier ->
                when (scheme) {
                    TouchScheme.Stick -> Stick(stick, modifier)
                    TouchScheme.Buttons -> Row(modifier, horizontalArrangement = Arrangement.spacedBy(hd(10))) {
                        HoldPad("◀", { left.value = it }, Modifier.weight(1f).fillMaxHeight())
                        HoldPad("▶", { right.value = it }, Modifier.weight(1f).fillMaxHeight())
                    }
                    TouchScheme.Tilt -> Box(modifier.homePanel(face = MenuNavyLip, lip = Color(0xFF064A70)), contentAlignment = Alignment.Center) {
                        Text("TILT TO STEER", color = HomeMuted, fontSize = hsp(16), fontWeight = FontWeight.Black)
                    }
                }
            }
            val actions: @Composable (Modifier) -> Unit = { modifier ->
                Column(modifier, verticalArrangement = Arrangement.spacedBy(hd(10), Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The brake pad appears under the same condition that makes the loop send full
                    // throttle, so with auto throttle it is the only way to slow down.
                    if (scheme.autoThrottle || settings.stickAutoThrottle) HoldPad("BRAKE", { brake.value = it }, Modifier.fillMaxWidth().height(hd(60)))
                    FireButton(client)
                }
            }
            // The 1.2 to 0.8 weights give the steering side 60% of the row width, after spacing,
            // whichever side it is on.
            Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(hd(16))) {
                // Left-handed players get the controls mirrored.
                if (settings.leftHanded) {
                    actions(Modifier.weight(0.8f).fillMaxHeight()); steering(Modifier.weight(1.2f).fillMaxHeight())
                } else {
                    steering(Modifier.weight(1.2f).fillMaxHeight()); actions(Modifier.weight(0.8f).fillMaxHeight())
                }
            }
        }
        if (settingsOpen) {
            // Drawn after the controls, so the dimming scrim and the settings panel sit on top of
            // them.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
            PadSettings(settings, onSettingsChange) { settingsOpen = false }
        }
    }
}

@Composable
private fun StatusPill(status: PhonePadClient.Status, modifier: Modifier) {
    // A failed connection shows the reason it carries; a connected client shows its seat, the name
    // it carries, whether it is in the lobby or the match, and whether the link is direct or
    // relayed.
    val (text, color) = when (status) {
        PhonePadClient.Status.Connecting -> "CONNECTING…" to HomeMuted
        is PhonePadClient.Status.Failed -> status.reason to HomeDanger
        is PhonePadClient.Status.Connected -> {
            val seat = status.seat
            // Seats are zero-based, so seat 0 reads as P1. Until a seat is given, the pill reads
            // as waiting.
            val who = if (seat == null) "WAITING FOR A SEAT" else "P${seat + 1} · ${status.name}"
            val where = if (status.lobby) "IN THE LOBBY" else "IN THE MATCH"
            "$who · $where · ${if (status.direct) "DIRECT" else "RELAY"}" to
                (seat?.let { Color(SplitScreen.seatArgb(it)) } ?: Color.White)
        }
    }
    // Two lines give the long connected text room to wrap before it is cut off.
    Text(text, modifier, color = color, fontSize = hsp(13), fontWeight = FontWeight.Black, maxLines = 2)
}

/** A pad button that reports held and released; a cancelled gesture releases too. */
@Composable
private fun HoldPad(label: String, onHold: (Boolean) -> Unit, modifier: Modifier) {
    // Drives only the pad's own colours; callers keep their own state through onHold.
    val held = remember { mutableStateOf(false) }
    // pointerInput is keyed on Unit and never restarts, so the handler calls through this holder
    // to reach the newest onHold.
    val report = rememberUpdatedState(onHold)
    Box(
        modifier.clip(RoundedCornerShape(hd(14))).background(if (held.value) MenuYellow else MenuNavy)
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    held.value = true
                    report.value(true)
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // The gesture lasts until no pointer is pressed, so a second finger
                            // keeps the pad held after the first one lifts.
                            if (event.changes.none { it.pressed }) break
                        }
                    } finally {
                        // Always release, even if the gesture is cancelled.
                        held.value = false
                        report.value(false)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (held.value) MenuInk else Color.White, fontSize = hsp(16), fontWeight = FontWeight.Black)
    }
}

// Presses fire on the first touch and releases it once no pointer is pressed any more.
@Composable
private fun FireButton(client: PhonePadClient) {
    // Local press state that drives only the button's colours.
    val held = remember { mutableStateOf(false) }
    Box(
        Modifier.size(hd(150)).clip(CircleShape).background(if (held.value) MenuYellow else HomeDanger)
            .pointerInput(client) {
                awaitEachGesture {
                    awaitFirstDown()
                    held.value = true
                    client.setFire(true)
                    // As with the other pads, fire stays held while any finger remains down.
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.changes.none { it.pressed }) break
                    }
                    // Reached when the last finger lifts, which sends the release.
                    held.value = false
                    client.setFire(false)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text("FIRE", color = if (held.value) MenuInk else Color.White, fontSize = hsp(24), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
    }
}

/**
 * Drives an on-screen stick: origin is where the touch landed, knob is the offset from it, and
 * [state] gets both axes scaled to -1..1.
 */
@Composable
private fun Stick(state: StickState, modifier: Modifier) {
    // Null while the stick is idle, which shows the prompt in place of the drawn stick.
    val origin = remember { mutableStateOf<Offset?>(null) }
    val knob = remember { mutableStateOf(Offset.Zero) }
    // The reach is converted to pixels. The handler is keyed on it, so a change in density
    // restarts the handler with the new value.
    val reach = with(LocalDensity.current) { hd(70).toPx() }
    Box(
        modifier.homePanel(face = MenuNavyLip, lip = Color(0xFF064A70))
            .pointerInput(reach) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    origin.value = down.position
                    knob.value = Offset.Zero
                    // Only the first finger is followed; other fingers that land later neither
                    // move nor end the stick.
                    var pointerId = down.id
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == pointerId }
                        // Ends when the tracked pointer lifts or is no longer reported; later
                        // fingers are ignored.
                        if (change == null || !change.pressed) break
                        val position = change.position
                        val currentOrigin = origin.value
                        // If the origin is somehow missing, the change's own position is used,
                        // which makes the delta zero and leaves the stick centred.
                        val delta = position - (currentOrigin ?: change.position)
                        val distance = hypot(delta.x, delta.y)
                        // Keep the knob within the stick's reach.
                        knob.value = if (distance > reach) delta * (reach / distance) else delta
                        val currentKnob = knob.value
                        // The knob is capped at the reach, so dividing by the reach keeps each
                        // axis within -1..1.
                        state.x = currentKnob.x / reach
                        // Screen y grows downward, so it is negated to make pushing up positive.
                        state.y = -currentKnob.y / reach
                        // Consuming the change keeps handlers further up from also acting on the
                        // drag.
                        change.consume()
                        pointerId = change.id
                    }
                    // Resets after release so the stick reads centered with no origin shown.
                    origin.value = null
                    knob.value = Offset.Zero
                    state.x = 0f
                    state.y = 0f
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val at = origin.value
        if (at == null) {
            Text("DRAG TO STEER", color = HomeMuted, fontSize = hsp(16), fontWeight = FontWeight.Black)
        } else {
            // A faint ring of full reach marks where the touch landed, and the knob, at 45% of the
            // reach, is drawn at the origin plus its clamped offset.
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(Color.White.copy(alpha = 0.25f), reach, at)
                drawCircle(MenuYellow, reach * 0.45f, at + knob.value)
            }
        }
    }
}

@Composable
private fun BoxScope.PadSettings(settings: PhonePadSettings, onChange: (PhonePadSettings) -> Unit, onDone: () -> Unit) {
    Column(
        // The panel takes every tap on it, so none reaches the controls beneath.
        Modifier.align(Alignment.Center).widthIn(max = hd(460)).homePanel(radius = 20).pointerInput(Unit) {}.padding(hd(16)),
        verticalArrangement = Arrangement.spacedBy(hd(8)),
    ) {
        Text("PAD SETTINGS", color = Color.White, fontSize = hsp(22), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(hd(6))) {
            // One chip for each scheme, in declaration order. Picking one stores its id, and the
            // surface then reads settings.scheme to pick the steering and throttle.
            TouchScheme.entries.forEach { scheme ->
                MenuChoiceChip(scheme.label, settings.scheme == scheme, { onChange(settings.copy(schemeId = scheme.id)) }, Modifier.weight(1f))
            }
        }
        Text(settings.scheme.summary, color = HomeMuted, fontSize = hsp(11), fontWeight = FontWeight.Bold)
        // The auto-throttle toggle is offered only with the stick scheme.
        if (settings.scheme == TouchScheme.Stick) {
            Toggle("AUTO THROTTLE", settings.stickAutoThrottle) { onChange(settings.copy(stickAutoThrottle = it)) }
        }
        if (settings.scheme.steersByTilt) {
            Row(horizontalArrangement = Arrangement.spacedBy(hd(6))) {
                // The list index of the label is stored as the sensitivity, so the chip at index i
                // is marked when tiltSensitivity equals i.
                PhonePadSettings.TILT_LABELS.forEachIndexed { i, label ->
                    MenuChoiceChip("TILT $label", settings.tiltSensitivity == i, { onChange(settings.copy(tiltSensitivity = i)) }, Modifier.weight(1f))
                }
            }
            Toggle("INVERT TILT", settings.invertTilt) { onChange(settings.copy(invertTilt = it)) }
        }
        Toggle("LEFT-HANDED", settings.leftHanded) { onChange(settings.copy(leftHanded = it)) }
        // The vibration flag is also what join's buzz callback checks.
        Toggle("VIBRATION", settings.vibration) { onChange(settings.copy(vibration = it)) }
        Spacer(Modifier.height(hd(4)))
        // Every choice has already gone out through onChange, so DONE only closes the panel.
        PrimaryArcadeButton("DONE", onDone, Modifier.fillMaxWidth())
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The label shows the current state, and a tap sends the opposite value, leaving the caller to
    // store it.
    MenuChoiceChip("$label: ${if (on) "ON" else "OFF"}", on, { onChange(!on) }, Modifier.fillMaxWidth())
}

@Composable
private fun Button(label: String, face: Color, lip: Color, ink: Color, onClick: () -> Unit) {
    // A full-width 44-unit button, shared by JOIN and BACK.
    HomeButton(face, lip, onClick, Modifier.fillMaxWidth().height(hd(44)), radius = 14, contentAlignment = Alignment.Center) {
        Text(label, color = ink, fontSize = hsp(16), fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
    }
}
