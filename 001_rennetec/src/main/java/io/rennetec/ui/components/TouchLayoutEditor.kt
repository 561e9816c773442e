/*
 * Provides a full-screen editor for where the touch controls sit and how big they are. It works on
 * a draft copy of the layout until Save hands the result to onSave. The standalone mode shows only
 * the stick and fire circles, each placed at a fraction of the space left beside it. The in-frame
 * mode draws every control of the chosen scheme at its in-game spot, in design units where the
 * screen height is 810. Both modes rebuild control rectangles from the draft on every
 * recomposition, and their drag handlers get the same state holders that the sliders and buttons
 * update. Save stays disabled while controls overlap, and in-frame mode also disables it while any
 * control covers the pause button area.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchPadLayout
import io.rennetec.settings.TouchScheme
import io.rennetec.ui.hud.HudArt
import io.rennetec.ui.hud.TouchControlGeometry
import io.rennetec.ui.hud.TouchControlTarget
import io.rennetec.ui.hud.TouchPadControl
import io.rennetec.ui.hud.TouchPadGeometry
import kotlin.math.roundToInt

/**
 * With inFrame set, this routes to the in-place editor, which uses the scheme and pad layout.
 * Otherwise only the stick and fire of `initial` are edited, and `pad` goes back to onSave
 * unchanged.
 */
@Composable
fun TouchLayoutEditor(
    initial: TouchControlLayout,
    onSave: (TouchControlLayout, TouchPadLayout) -> Unit,
    onCancel: () -> Unit,
    inFrame: Boolean = false,
    scheme: TouchScheme = TouchScheme.Stick,
    pad: TouchPadLayout = TouchPadLayout(),
) {
    if (inFrame) {
        InFrameTouchLayoutEditor(initial, scheme, pad, onSave, onCancel)
        return
    }
    // The draft is remembered without keys, so a new `initial` passed after the first composition
    // does not reset the edits. The state holder itself is handed to the drag handlers, so they
    // write into the same draft that the sliders change.
    val draftState = remember { mutableStateOf(initial.sanitized()) }
    var draft by draftState
    // This flag is shared with the drag handlers. While it is true, the settings panel drops to
    // 30% alpha.
    val draggingState = remember { mutableStateOf(false) }
    val dragging by draggingState
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(MenuSky)
            .keepTouches()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        val density = LocalDensity.current
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Pixel sizes are the base diameter times the saved scale. They feed both the overlap test
        // and the drag handlers.
        val stickPx = with(density) { (touchStickDiameter * draft.stickScale).toPx() }
        val firePx = with(density) { (touchFireDiameter * draft.fireScale).toPx() }
        // bounds() uses the same fraction-of-free-space math as the offset below, so the warning
        // matches what is drawn. Compose's Rect.overlaps does not count rectangles that only share
        // an edge.
        val overlapping = bounds(width, height, draft.stickX, draft.stickY, stickPx).overlaps(
            bounds(width, height, draft.fireX, draft.fireY, firePx),
        )
        // true draws the stick and false draws the fire button. The fire circle is composed
        // second, so it is drawn on top where the two cross.
        listOf(true, false).forEach { isStick ->
            val diameterDp = if (isStick) touchStickDiameter * draft.stickScale else touchFireDiameter * draft.fireScale
            val sizePx = if (isStick) stickPx else firePx
            val x = if (isStick) draft.stickX else draft.fireX
            val y = if (isStick) draft.stickY else draft.fireY
            // The handler is remembered on the same values that key pointerInput below. A resize
            // or scale change therefore builds a new handler and restarts the gesture with fresh
            // sizes.
            val onDrag = remember(width, sizePx, height, isStick) {
                StickFireDragHandler(draggingState, width, sizePx, height, isStick, draftState)
            }
            // The offset is the fraction times the free space. For example, with maxWidth 400dp, a
            // 120dp circle and x 0.25, the circle lands at 70dp. Free space is floored at zero, so
            // an oversized circle pins to the origin.
            Box(
                Modifier
                    .offset((maxWidth - diameterDp).coerceAtLeast(0.dp) * x, (maxHeight - diameterDp).coerceAtLeast(0.dp) * y)
                    .size(diameterDp)
                    .background(if (isStick) MenuNavy else MenuYellow, CircleShape)
                    .border(3.dp, Color.White, CircleShape)
                    .pointerInput(isStick, sizePx, width, height, block = onDrag),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (isStick) "STEER\nDRAG ME" else "FIRE\nDRAG ME",
                    color = if (isStick) Color.White else MenuInk,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The panel is composed after the circles, so it overlays them.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .alpha(if (dragging) 0.30f else 1f)
                .background(MenuNavyLip, RoundedCornerShape(16.dp))
                .padding(12.dp),
        ) {
            Text("YOUR CONTROLS", color = MenuYellow, fontSize = 18.sp)
            Text("Drag either circle. Adjust its size below.", color = Color.White, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("Joystick ${(draft.stickScale * 100).roundToInt()}%", color = Color.White)
                    // Both scales run from 0.5 to 1.5, and the label shows them as whole
                    // percentages, e.g. 0.75 shows as 75%.
                    Slider(draft.stickScale, { draft = draft.copy(stickScale = it) }, valueRange = .50f..1.50f)
                }
                Column(Modifier.weight(1f)) {
                    Text("Fire ${(draft.fireScale * 100).roundToInt()}%", color = Color.White)
                    Slider(draft.fireScale, { draft = draft.copy(fireScale = it) }, valueRange = .50f..1.50f)
                }
            }
            if (overlapping) {
                Text(
                    "Move the controls apart before saving.",
                    color = MenuYellow, fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The draft is sanitized again on save, and the button is enabled only while the
                // circles do not overlap.
                Button(
                    onClick = { onSave(draft.sanitized(), pad) },
                    enabled = !overlapping,
                    colors = ButtonDefaults.buttonColors(backgroundColor = MenuYellow),
                ) { Text("Save", color = MenuInk) }
                // Reset replaces the whole draft with the default layout, including both scales.
                // The pad layout is untouched.
                Button({ draft = TouchControlLayout() }) { Text("Reset") }
                Button(onCancel) { Text("Cancel") }
            }
        }
    }
}

/**
 * Keyed on Unit, so the pointer block is never restarted. Both editors apply it before any
 * padding, so it covers the full screen, inset areas included.
 */
private fun Modifier.keepTouches(): Modifier = pointerInput(Unit, TouchEventSink)

/**
 * Edits the controls in place, in the game's design coordinates.
 *
 * One design pixel is `height / 810`.
 */
@Composable
private fun InFrameTouchLayoutEditor(
    initial: TouchControlLayout,
    scheme: TouchScheme,
    initialPad: TouchPadLayout,
    onSave: (TouchControlLayout, TouchPadLayout) -> Unit,
    onCancel: () -> Unit,
) {
    // Both drafts start from sanitized copies and are remembered without keys, following the same
    // pattern as the standalone editor.
    val draftState = remember { mutableStateOf(initial.sanitized()) }
    var draft by draftState
    val padDraftState = remember { mutableStateOf(initialPad.sanitized()) }
    var padDraft by padDraftState
    // Holds the key of the control being dragged, or null when none is held.
    val draggingState = remember { mutableStateOf<String?>(null) }
    val dragging by draggingState
    // Back cancels the editor.
    PlatformBackHandler(onBack = onCancel)
    BoxWithConstraints(Modifier.fillMaxSize().background(MenuSky).keepTouches()) {
        val density = LocalDensity.current
        // unit is screen pixels per design pixel. For example, a 1620px-tall screen gives 2.0, and
        // a 3600px width then becomes 1800 design units. The 0.01 floor keeps a zero height from
        // causing a division by zero.
        val unit = (constraints.maxHeight / 810f).coerceAtLeast(0.01f)
        val width = constraints.maxWidth / unit
        // pauseBounds returns left, top, width and height, which are turned into edge coordinates
        // for overlap tests.
        val pauseSquare = TouchControlGeometry.pauseBounds(width)
        val pauseRect = Rect(
            pauseSquare[0], pauseSquare[1],
            pauseSquare[0] + pauseSquare[2], pauseSquare[1] + pauseSquare[3],
        )
        // The control list is rebuilt from both drafts on each composition. latest is one State
        // object across recompositions that always holds the newest list, so a running handler can
        // read it.
        val controls = editorControls(scheme, draft, padDraft, width)
        val latest = rememberUpdatedState(controls)
        // The panel fades while a control under it is being dragged.
        val held = controls.firstOrNull { it.key == dragging }
        // The dock fades only when the held control's top edge is above design y 340.19998.
        val dockInTheWay = held != null && held.rect.top < 340.19998f
        // Overlap between controls takes precedence over covering the pause corner. A null message
        // both enables Save and shows the scheme's hint instead.
        val message = when {
            anyOverlap(controls) -> "Move the controls apart before saving."
            controls.any { it.rect.overlaps(pauseRect) } -> "Keep the top-right corner clear for the pause button."
            else -> null
        }
        controls.forEach { item ->
            val grabbed = dragging == item.key
            // Keyed on the item as well as unit and width, so a handler is rebuilt whenever the
            // item value passed here changes.
            val handler = remember(item, latest, unit, width) {
                InFrameControlDragHandler(
                    item, draggingState, latest, unit, width, draftState, padDraftState,
                )
            }
            // Position and size come from the design rectangle converted through designDp. Square
            // controls get a corner radius of 20% of their width, e.g. 20 design units for a
            // 100-wide key.
            Box(
                Modifier
                    .offset(
                        x = designDp(density, unit, item.rect.left),
                        y = designDp(density, unit, item.rect.top),
                    )
                    .size(
                        designDp(density, unit, item.rect.right - item.rect.left),
                        designDp(density, unit, item.rect.bottom - item.rect.top),
                    )
                    .border(
                        width = if (grabbed) 3.dp else 2.dp,
                        color = Color.White.copy(alpha = if (grabbed) 0.95f else 0.45f),
                        shape = if (item.round) CircleShape else RoundedCornerShape(
                            designDp(density, unit, (item.rect.right - item.rect.left) * 0.2f),
                        ),
                    )
                    .pointerInput(item.key, unit, width, block = handler),
                contentAlignment = Alignment.Center,
            ) {
                // The art depends only on the target. Drive and Fire stack a smaller image on top
                // of a full-size one.
                when (item.target) {
                    TouchControlTarget.Drive -> {
                        HudWeaponImage(HudArt.HEART_WELL, Modifier.fillMaxSize().alpha(0.6f))
                        HudWeaponImage(HudArt.WEAPON_DISC, Modifier.fillMaxSize(0.42f))
                    }
                    TouchControlTarget.Fire -> {
                        HudWeaponImage(HudArt.WEAPON_DISC, Modifier.fillMaxSize())
                        HudWeaponImage(HudArt.ICON_ROCKET, Modifier.fillMaxSize(0.7f / 1.35f))
                    }
                    TouchControlTarget.TurnLeft -> HudWeaponImage(HudArt.TURN_LEFT, Modifier.fillMaxSize())
                    TouchControlTarget.TurnRight -> HudWeaponImage(HudArt.TURN_RIGHT, Modifier.fillMaxSize())
                    TouchControlTarget.Brake -> HudWeaponImage(HudArt.PEDAL, Modifier.fillMaxSize())
                }
                // Controls in the lower half get their label above them, the rest below.
                Text(
                    item.label,
                    Modifier
                        .align(if (item.rect.center.y > 405f) Alignment.TopCenter else Alignment.BottomCenter)
                        .offset(y = if (item.rect.center.y > 405f) (-20).dp else 20.dp)
                        .background(MenuNavyLip, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black,
                )
            }
        }
        // The dock stays inside the safe-drawing insets and is 72% of the screen width, capped at
        // 600dp.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 8.dp)
                .width(minOf(maxWidth * 0.72f, 600.dp))
                .alpha(if (dockInTheWay) 0.30f else 1f)
                .background(MenuNavyLip, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${scheme.label} CONTROLS", color = MenuYellow, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(
                        when {
                            message != null -> message
                            scheme == TouchScheme.Stick -> "Drag the stick or fire button anywhere."
                            scheme == TouchScheme.Tilt -> "Drag the pedal or fire button anywhere. Tilt steers."
                            else -> "Drag any key, pedal or the fire button anywhere."
                        },
                        color = if (message != null) MenuYellow else Color.White,
                        fontSize = 11.sp,
                    )
                }
                // Compact padding for the header buttons.
                val compact = PaddingValues(horizontal = 10.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The drafts are passed as they stand. The button is enabled only when no
                    // message is shown.
                    Button(
                        onClick = { onSave(draft, padDraft) },
                        enabled = message == null,
                        colors = ButtonDefaults.buttonColors(backgroundColor = MenuYellow),
                        contentPadding = compact,
                    ) {
                        Text("Save", color = MenuInk, fontWeight = FontWeight.Black)
                    }
                    // Mirror flips both drafts together, so stick, fire and pad controls switch
                    // sides as one.
                    Button(
                        onClick = { draft = draft.mirrored(); padDraft = padDraft.mirrored() },
                        contentPadding = compact,
                    ) { Text("Mirror") }
                    // Reset restores both default layouts at once.
                    Button(
                        onClick = { draft = TouchControlLayout(); padDraft = TouchPadLayout() },
                        contentPadding = compact,
                    ) { Text("Reset") }
                    Button(onCancel, contentPadding = compact) { Text("Cancel") }
                }
            }
            // The when covers each scheme without an else, so adding a scheme forces a label here.
            val steerName = when (scheme) {
                TouchScheme.Stick -> "Stick"
                TouchScheme.Buttons -> "Keys and pedals"
                TouchScheme.Tilt -> "Pedal"
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The steer slider always edits stickScale, and the fire slider edits fireScale,
                // whatever the scheme.
                listOf(true, false).forEach { isSteer ->
                    val size = if (isSteer) draft.stickScale else draft.fireScale
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${if (isSteer) steerName else "Fire button"} size ${(size * 100).roundToInt()}%",
                            color = Color.White, fontSize = 11.sp,
                        )
                        Slider(
                            value = size,
                            onValueChange = { next ->
                                draft = if (isSteer) draft.copy(stickScale = next) else draft.copy(fireScale = next)
                            },
                            valueRange = .50f..1.50f,
                            modifier = Modifier.height(28.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Stick scheme yields two round squares from TouchControlGeometry with no slot. Other schemes
 * yield one rectangle per placed pad control, keyed by its slot id.
 */
private fun editorControls(
    scheme: TouchScheme,
    layout: TouchControlLayout,
    pad: TouchPadLayout,
    width: Float,
): List<EditorControl> {
    if (scheme == TouchScheme.Stick) {
        val placed = TouchControlGeometry.place(layout, width)
        return listOf(
            EditorControl(
                "stick", TouchControlTarget.Drive, null,
                Rect(placed.stick.left, placed.stick.top, placed.stick.left + placed.stick.size, placed.stick.top + placed.stick.size),
                true, "STEER",
            ),
            EditorControl(
                "fire", TouchControlTarget.Fire, null,
                Rect(placed.fire.left, placed.fire.top, placed.fire.left + placed.fire.size, placed.fire.top + placed.fire.size),
                true, "FIRE",
            ),
        )
    }
    // A null placement gives an empty list. Nothing is then drawn, no message appears, and Save is
    // enabled.
    val placement = TouchPadGeometry.place(scheme, layout, width, pad) ?: return emptyList()
    // zip pairs controls with slots by index and stops at the shorter list. Only the Fire control
    // is drawn round.
    return placement.controls.zip(TouchPadGeometry.slots(scheme)) { control, slot ->
        EditorControl(
            slot.id, control.target, slot,
            Rect(control.left, control.top, control.left + control.width, control.top + control.height),
            control.target == TouchControlTarget.Fire,
            when (control.target) {
                TouchControlTarget.TurnLeft -> "LEFT"
                TouchControlTarget.TurnRight -> "RIGHT"
                TouchControlTarget.Brake -> "BRAKE"
                else -> "FIRE"
            },
        )
    }
}

/**
 * Checks each pair once with i < j, e.g. for three controls: (0,1), (0,2) and (1,2). An empty or
 * single-item list returns false.
 */
private fun anyOverlap(controls: List<EditorControl>): Boolean =
    controls.indices.any { i -> (i + 1..controls.lastIndex).any { j -> controls[i].rect.overlaps(controls[j].rect) } }

/** Moves a pad control while keeping its saved scale. */
internal fun TouchPadLayout.moved(item: EditorControl, dx: Float, dy: Float, width: Float): TouchPadLayout {
    // Stick and fire items carry no slot, so the pad layout comes back unchanged for them.
    val slot = item.slot ?: return this
    val current = get(slot)
    // A control shifted by dx and dy keeps its width and height. spotFor turns it into a stored
    // spot, using the slot's current scale or 1 when the slot has none.
    return with(
        slot,
        TouchPadGeometry.spotFor(
            TouchPadControl(
                item.target,
                item.rect.left + dx, item.rect.top + dy,
                item.rect.right - item.rect.left, item.rect.bottom - item.rect.top,
            ),
            current?.scale ?: 1f,
            width,
        ),
    )
}

/** The stick and the fire button store a fraction of what is left over, not a position. */
internal fun TouchControlLayout.moved(target: TouchControlTarget, dx: Float, dy: Float, width: Float): TouchControlLayout {
    // Base sizes in design units are 264 for the stick and 162 for fire, times their scale. For
    // example, a fireScale of 0.5 gives 81.
    val size = if (target == TouchControlTarget.Drive) 264f * stickScale else 162f * fireScale
    // The drag delta becomes a fraction of the available travel. For example, if travelX is 500,
    // dx 50 adds 0.1 to the x fraction. The floor of 1 keeps a zero travel from dividing by zero.
    val fx = dx / TouchControlGeometry.travelX(size, width).coerceAtLeast(1f)
    val fy = dy / TouchControlGeometry.travelY(size).coerceAtLeast(1f)
    // The moved layout goes through sanitized() before it is returned.
    return (
        if (target == TouchControlTarget.Drive) copy(stickX = stickX + fx, stickY = stickY + fy)
        else copy(fireX = fireX + fx, fireY = fireY + fy)
        ).sanitized()
}

/**
 * Design value times unit gives pixels, which are then converted to dp. For example, 100 design
 * units at unit 2 give 200px, which is 100dp at density 2.
 */
private fun designDp(density: Density, unit: Float, value: Float) = with(density) { (value * unit).toDp() }

/**
 * For example, width 1000, size 200 and x 0.5 give left 400, so the rectangle spans 400 to 600. A
 * size larger than the space floors the free space at zero and pins the rectangle to the origin.
 */
private fun bounds(width: Float, height: Float, x: Float, y: Float, size: Float): Rect {
    val left = (width - size).coerceAtLeast(0f) * x
    val top = (height - size).coerceAtLeast(0f) * y
    return Rect(left, top, left + size, top + size)
}
