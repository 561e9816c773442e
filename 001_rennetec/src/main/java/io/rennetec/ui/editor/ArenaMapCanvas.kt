/*
 * Draws the arena map that an ArenaEditor holds, and turns taps, drags and wheel scrolls on it
 * into editor calls. ArenaMapCanvas ties three input handlers and a Canvas to one
 * ArenaMapViewState. The wheel changes its zoom, and a drag on empty map pans it. Every handler
 * and each draw pass rebuild a MapProjection from the canvas size, zoom and pan, and use it to
 * convert between world and screen points. Hit-testing, selection, moves and resizes all go
 * through the editor, and any drag except a pan is wrapped in beginGesture/endGesture. drawMap
 * paints the layout back to front and ends with the selection outlines and the corner handles that
 * handleAt hit-tests from the same corner list.
 */
package io.rennetec.ui.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import io.rennetec.editor.ARENA_PAD_RADIUS
import io.rennetec.editor.ArenaEditor
import io.rennetec.editor.ArenaItem
import io.rennetec.editor.ResizeHandle
import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoostPad
import io.rennetec.game.Current
import io.rennetec.game.GameConstants
import io.rennetec.game.Geyser
import io.rennetec.game.Heading
import io.rennetec.game.Obstacle
import io.rennetec.game.Ramp
import io.rennetec.game.Shallow
import io.rennetec.game.Vector2
import io.rennetec.game.Whirlpool
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Number of radial spouts drawGeyser draws, spaced evenly around the full circle.
 */
private const val GEYSER_SPOKES = 8

/**
 * Fraction along the ramp where the lip band starts; drawRamp draws the slice from here to 1 in
 * the lip colour.
 */
private const val LIP_BAND = 0.86f

// Resize handle size on screen and its touch radius, in pixels.
private const val HANDLE_DRAW = 6f
/**
 * handleAt compares this with the straight-line screen distance, so the touch area is a circle
 * wider than the drawn square.
 */
private const val HANDLE_TOUCH = 16f

/**
 * Remembered so zoom and pan survive recomposition; a caller can create it higher up to share or
 * keep one view across screens.
 */
@Composable
fun rememberArenaMapView(): ArenaMapViewState = remember { ArenaMapViewState() }

/**
 * Interactive top-down view of an arena edited through the shared [ArenaEditor].
 *
 * Scrolling zooms, a drag on empty space pans, a tap selects, and a drag on a
 * selection moves it or resizes it by a corner handle.
 */
@Composable
fun ArenaMapCanvas(
    editor: ArenaEditor,
    view: ArenaMapViewState = rememberArenaMapView(),
    multiSelect: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Current drag interpretation, chosen once in onDragStart and read by every onDrag; null
    // between gestures.
    var drag by remember { mutableStateOf<DragMode?>(null) }
    // Reused by drawLabel to lay out the numbers on opening spawns each frame.
    val measurer = rememberTextMeasurer()

    // Each scroll event is one fixed zoom step, whatever its size; a positive delta zooms by
    // ZOOM_STEP, anything else by 0.8.
    val wheelScroll = rememberScrollableState { delta ->
        // Mouse wheel / trackpad scroll zooms; the whole delta is reported as consumed.
        view.zoomBy(if (delta > 0f) ArenaMapViewState.ZOOM_STEP else 0.8f)
        // Returning the full delta consumes it, so the scroll is not passed on to a parent
        // scroller.
        delta
    }

    // Gesture handlers read view.canvasSize, which onSizeChanged keeps in step with the layout
    // size; the draw block uses its own size instead.
    Canvas(
        modifier = modifier
            .onSizeChanged { view.canvasSize = Size(it.width.toFloat(), it.height.toFloat()) }
            .scrollable(wheelScroll, Orientation.Vertical)
            .pointerInput(editor, view, multiSelect) {
                // Taps and drags sit in separate pointerInput blocks so both detectors run. Their
                // keys restart the handlers when the editor, view or mode changes, so no stale
                // instance is captured.
                detectTapGestures { tap ->
                    val projection = projectionFor(view.canvasSize, view)
                    // The projection is rebuilt at tap time, so the current zoom and pan are
                    // always used.
                    val world = projection.toWorld(tap)
                    // In multi-select mode the tap only toggles, and never replaces the selection.
                    if (multiSelect) {
                        // A tap toggles the item under the finger in the multi-selection;
                        // a tap on bare map does nothing.
                        editor.itemAt(world)?.let(editor::toggleSelection)
                    } else {
                        // The current selection is passed so the editor can prefer it under the tap.
                        editor.select(editor.itemAt(world, editor.selection))
                    }
                }
            }
            .pointerInput(editor, view, multiSelect) {
                // onDragStart decides the mode once. onDrag then applies it to each move, and
                // onDragEnd/onDragCancel both close the editor gesture and reset the mode.
                detectDragGestures(
                    onDragStart = { start ->
                        val projection = projectionFor(view.canvasSize, view)
                        val world = projection.toWorld(start)
                        val sel = editor.selection
                        // 1. A handle of the selected block within reach wins.
                        val resize = sel?.let { s ->
                            handleAt(editor, s, start, projection)?.let { DragMode.Resize(s, it) }
                        }
                        drag = resize ?: run {
                            // 2. A grab on the selected block takes it; otherwise hit-test under the finger.
                            val item = sel?.takeIf { editor.hits(it, world) } ?: editor.itemAt(world)
                            // The priority order is: a handle of the selection, the selected item
                            // itself, then whatever itemAt finds under the finger.
                            when {
                                // Nothing under the finger, so the drag pans the view.
                                item == null -> DragMode.Pan
                                // Grabbing any member of a multi-selection moves the whole group,
                                // but only if the grabbed item is already selected.
                                editor.selectedItems.size > 1 && editor.isSelected(item) ->
                                    // The whole multi-selection grabbed → move it as a group.
                                    DragMode.MoveGroup(world.x, world.y)
                                else -> {
                                    // An unselected item becomes the sole selection before it is
                                    // dragged.
                                    if (!editor.isSelected(item)) editor.select(item)
                                    // If the editor has no centre for the item, the grab offset
                                    // falls back to zero and the item's centre snaps to the
                                    // finger.
                                    val c = editor.centerOf(item) ?: world
                                    // Storing centre minus finger keeps the item from jumping. For
                                    // example, with centre (500, 300) grabbed at (520, 310) the
                                    // offset is (-20, -10); moving the finger to (600, 400) then
                                    // calls moveTo with (580, 390).
                                    DragMode.Move(item, c.x - world.x, c.y - world.y)
                                }
                            }
                        }
                        if (drag != DragMode.Pan) editor.beginGesture()
                    },
                    onDragEnd = {
                        editor.endGesture()
                        drag = null
                    },
                    onDragCancel = {
                        editor.endGesture()
                        drag = null
                    },
                    onDrag = { change, delta ->
                        change.consume()
                        val world = projectionFor(view.canvasSize, view).toWorld(change.position)
                        when (val mode = drag) {
                            is DragMode.Move ->
                                editor.moveTo(mode.item, Vector2(world.x + mode.grabX, world.y + mode.grabZ))
                            is DragMode.MoveGroup -> {
                                // Moves by the change since the last event rather than since the
                                // start, so each event adds only its own step.
                                editor.moveSelectionBy(Vector2(world.x - mode.lastX, world.y - mode.lastZ))
                                // Replacing the mode records this event's world point as the base
                                // for the next delta.
                                drag = DragMode.MoveGroup(world.x, world.y)
                            }
                            is DragMode.Resize -> editor.resize(mode.item, mode.handle, world)
                            // Panning uses the raw screen delta, because pan is stored in pixels
                            // and added after scaling in projectionFor.
                            DragMode.Pan -> view.panBy(delta.x, delta.y)
                            // This happens when no mode was set, for example when an event arrives
                            // after the mode was reset.
                            null -> Unit
                        }
                    },
                )
            },
    ) {
        // The projection is recomputed each frame from the draw size, so resizing or a change to
        // zoom or pan shows at once.
        val projection = projectionFor(size, view)
        drawMap(editor, projection, measurer)
    }
}

/** Scale at which the 5760×3840 world fits the canvas at 100 % zoom. */
internal fun fitScale(size: Size): Float =
    minOf(size.width / GameConstants.ARENA_WIDTH, size.height / GameConstants.ARENA_HEIGHT)

/**
 * Centres the scaled arena in the canvas and then offsets it by the pan. For example, with a 1000
 * px wide canvas, an arena 4000 units wide and a scale of 0.2, the map spans 800 px, so originX =
 * 100 + panX.
 */
internal fun projectionFor(size: Size, view: ArenaMapViewState): MapProjection {
    // Before layout the size is zero, and fitScale would then yield scale 0; a unit projection at
    // the origin is returned instead.
    if (size.width <= 0f || size.height <= 0f) {
        return MapProjection(0f, 0f, 1f)
    }
    // Zoom multiplies the fit scale, so zoom 1 always shows the whole arena.
    val scale = fitScale(size) * view.zoom
    val originX = (size.width - GameConstants.ARENA_WIDTH * scale) * 0.5f + view.panX
    val originY = (size.height - GameConstants.ARENA_HEIGHT * scale) * 0.5f + view.panY
    return MapProjection(originX, originY, scale)
}

/** Hit a corner resize handle on the selection, or null. */
private fun handleAt(
    editor: ArenaEditor,
    item: ArenaItem,
    offset: Offset,
    projection: MapProjection,
): ResizeHandle? {
    // Spawns, respawns, crates and the helipad have no handles, so a grab near their corners falls
    // through to move or pan.
    if (!item.isResizable) return null
    val b = editor.boundsOf(item) ?: return null
    // Picks the nearest of the four corners on screen and accepts it only within HANDLE_TOUCH
    // pixels. On a tie, minByOrNull keeps the first in list order (NorthWest first).
    return handleCorners(b).minByOrNull { (_, w) ->
        (projection.toScreen(w) - offset).getDistanceSquared()
    }?.takeIf { (_, w) ->
        (projection.toScreen(w) - offset).getDistance() <= HANDLE_TOUCH
    }?.first
}

/**
 * The Obstacle's y is the world z, so North is the low-z edge and West the low-x edge.
 * drawSelection draws handles from the same list, so drawn and hit corners always match.
 */
private fun handleCorners(b: Obstacle): List<Pair<ResizeHandle, Vector2>> = listOf(
    ResizeHandle.NorthWest to Vector2(b.x, b.y),
    ResizeHandle.NorthEast to Vector2(b.x + b.width, b.y),
    ResizeHandle.SouthWest to Vector2(b.x, b.y + b.height),
    ResizeHandle.SouthEast to Vector2(b.x + b.width, b.y + b.height),
)

/**
 * Helipad is compared by equality, while the other excluded items are checked by type.
 */
private val ArenaItem.isResizable: Boolean
    get() = this !is ArenaItem.Spawn && this !is ArenaItem.Respawn &&
        this !is ArenaItem.Crate && this != ArenaItem.Helipad

/**
 * Paint order is stacking order: each later call covers the earlier ones, and the selection goes
 * last so it stays visible.
 */
private fun DrawScope.drawMap(
    editor: ArenaEditor,
    projection: MapProjection,
    measurer: TextMeasurer,
) {
    val definition = editor.definition
    val bridge = definition.bridge

    // Sea covers the whole arena rectangle, and the land and plaza are laid on top of it.
    drawRect(MapColors.sea, topLeft = projection.toScreen(0f, 0f), size = arenaSize(projection))
    // The coast is the plaza grown by coastBand and painted under the plaza, so only an even ring
    // of land shows around it.
    drawBlob(projection, definition.plaza.grownBy(definition.coastBand), MapColors.land)
    drawBlob(projection, definition.plaza, MapColors.asphalt)
    drawObstacle(projection, definition.pier, MapColors.deck)

    // The grid is drawn only while snapping is on, and above the ground layers so it shows
    // through.
    if (editor.snapToGrid) drawGrid(projection)

    definition.currents.forEach { drawCurrent(projection, it) }
    definition.shallows.forEach { drawShallow(projection, it) }
    drawBridge(projection, bridge)
    definition.hazardPits.forEach { drawObstacle(projection, it, MapColors.pit.copy(alpha = 0.85f)) }
    definition.boostPads.forEach { drawBoostPad(projection, it) }
    definition.ramps.forEach { drawRamp(projection, it) }
    definition.whirlpools.forEach { drawWhirlpool(projection, it) }
    definition.pods.forEach { drawBlob(projection, it.blob, color(it.style)) }
    definition.geysers.forEach { drawGeyser(projection, it) }

    // The helipad uses its own radius instead of the shared pad radius.
    drawPad(projection, definition.helipadCenter, MapColors.helipad, filled = false, radius = 64.4f)
    definition.pickupSpawnPads.forEach { drawPad(projection, it, MapColors.crate, filled = false) }
    definition.respawnPads.forEach { drawPad(projection, it, MapColors.respawn, filled = false) }
    definition.openingSpawns.forEachIndexed { index, pad ->
        // The first opening spawn is the player's and gets its own colour.
        val styleColor = if (index == 0) MapColors.playerStart else MapColors.start
        // Opening spawns are filled and outlined, while the other pad kinds are drawn as hollow
        // rings.
        drawPad(projection, pad, styleColor, filled = true)
        // Labels are 1-based, so the player's spawn reads "1".
        drawLabel(projection, pad, (index + 1).toString(), measurer)
    }

    // Secondary selections get a dashed outline; the primary one a solid outline plus handles.
    for (item in editor.alsoSelected) drawSelection(editor, projection, item, primary = false)
    // The primary selection is drawn after the secondary ones so its outline and handles sit on
    // top.
    editor.selection?.let { drawSelection(editor, projection, it, primary = true) }
}

/**
 * The arena's size on screen, at the projection's scale.
 */
private fun arenaSize(projection: MapProjection): Size =
    Size(projection.length(GameConstants.ARENA_WIDTH), projection.length(GameConstants.ARENA_HEIGHT))

/** Alignment grid every 240 world units across the whole arena. */
private fun DrawScope.drawGrid(projection: MapProjection) {
    // The lines start at 0 and step by 240 while the position is at most the arena size, so a line
    // on the far edge appears only when the size is a multiple of the pitch.
    val pitch = 240f
    var x = 0f
    while (x <= GameConstants.ARENA_WIDTH) {
        drawLine(MapColors.grid, projection.toScreen(x, 0f), projection.toScreen(x, GameConstants.ARENA_HEIGHT))
        x += pitch
    }
    var z = 0f
    while (z <= GameConstants.ARENA_HEIGHT) {
        drawLine(MapColors.grid, projection.toScreen(0f, z), projection.toScreen(GameConstants.ARENA_WIDTH, z))
        z += pitch
    }
}

/** Bridge span, its middle passage and its edge ramps. */
private fun DrawScope.drawBridge(projection: MapProjection, bridge: ArenaLayout.BridgeDescriptor) {
    // A disabled bridge draws nothing, including its edge obstacles.
    if (!bridge.enabled) return
    // The full span covers minX to minX + width; the passage then overdraws the strip between
    // safeMinX and safeMaxX over the same z range.
    drawBridgeSpan(projection, bridge, bridge.spanStartZ, bridge.spanEndZ, MapColors.bridge)
    drawObstacle(
        projection,
        Obstacle(
            bridge.safeMinX,
            bridge.spanStartZ,
            bridge.safeMaxX - bridge.safeMinX,
            bridge.spanEndZ - bridge.spanStartZ,
        ),
        MapColors.bridgePassage,
    )
    // Edge obstacles go last so they cover both the span and the passage.
    bridge.edgeObstacles.forEach { drawObstacle(projection, it, MapColors.bridgeRamp) }
}

/** Boost pad: a pale wash with chevrons pointing along its push direction. */
private fun DrawScope.drawBoostPad(projection: MapProjection, pad: BoostPad) {
    val rect = Obstacle(pad.x, pad.y, pad.width, pad.height)
    drawObstacle(projection, rect, MapColors.boost.copy(alpha = 0.35f))
    // Only two directions are possible here: positive or negative x, taken from pointsPositiveX.
    drawChevrons(projection, rect, if (pad.pointsPositiveX) Heading.PositiveX else Heading.NegativeX, MapColors.boost)
}

/** Ramp: banded fill that brightens along the heading, chevrons, and a lip at the far end. */
private fun DrawScope.drawRamp(projection: MapProjection, ramp: Ramp) {
    val rect = Obstacle(ramp.x, ramp.y, ramp.width, ramp.height)
    // Four bands are drawn, with alpha rising 0.18, 0.265, 0.35 and 0.435 from the first slice to
    // the last.
    val steps = 4
    for (index in 0 until steps) {
        val from = index / steps.toFloat()
        val to = (index + 1) / steps.toFloat()
        // Each band is the ramp slice between fractions from and to, for example 0.25 to 0.5 for
        // the second one.
        drawObstacle(projection, ramp.slice(from, to), MapColors.ramp.copy(alpha = 0.18f + from * 0.34f))
    }
    val heading = ramp.heading
    drawChevrons(projection, rect, heading, MapColors.rampLip)
    // The lip overdraws the last bands from LIP_BAND to the end, so it sits above the chevrons
    // drawn just before.
    drawObstacle(projection, ramp.slice(LIP_BAND, 1f), MapColors.rampLip)
}

/** Current: a faint wash, a dashed outline, and marching chevrons. */
private fun DrawScope.drawCurrent(projection: MapProjection, flow: Current) {
    val rect = Obstacle(flow.x, flow.y, flow.width, flow.height)
    drawObstacle(projection, rect, MapColors.current.copy(alpha = 0.22f))
    val stroke = MapColors.current.copy(alpha = 0.55f)
    val origin = projection.toScreen(rect.x, rect.y)
    val size = Size(projection.length(rect.width), projection.length(rect.height))
    // The dash pattern is in screen pixels (8 on, 6 off), so it does not scale with zoom.
    drawRect(stroke, topLeft = origin, size = size, style = Stroke(width = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))
    // Currents get five chevrons instead of the default three.
    drawChevrons(projection, rect, flow.heading, MapColors.current, count = 5)
}

/** Shallow water: a wash crossed by diagonal hatch lines. */
private fun DrawScope.drawShallow(projection: MapProjection, reef: Shallow) {
    val rect = Obstacle(reef.x, reef.y, reef.width, reef.height)
    drawObstacle(projection, rect, MapColors.shallow.copy(alpha = 0.30f))
    // The hatch spacing in world units, measured along x + z.
    val ripple = 70f
    // The lines are taken for every offset of x + z from 0 to width + height, which sweeps the
    // rectangle corner to corner.
    val length = rect.width + rect.height
    var offset = 0f
    while (offset <= length) {
        // The start point runs along the top edge until offset reaches the width, then down the
        // right edge.
        val sx = (rect.x + offset).coerceAtMost(rect.x + rect.width)
        val sz = rect.y + (offset - (sx - rect.x))
        // The end point runs down the left edge until offset reaches the height, then along the
        // bottom edge. Both points have x + z equal to the offset, so each line is an
        // anti-diagonal. For example, with width 100, height 50 and offset 70, the line runs from
        // (70, 0) to (20, 50) relative to the corner.
        val ez = (rect.y + offset).coerceAtMost(rect.y + rect.height)
        val ex = rect.x + (offset - (ez - rect.y))
        if (sz <= rect.y + rect.height && ex >= rect.x) {
            drawLine(MapColors.shallow.copy(alpha = 0.5f), projection.toScreen(sx, sz), projection.toScreen(ex, ez), strokeWidth = 1f)
        }
        offset += ripple
    }
}

/** Whirlpool: a faint disc, a dashed rim, inner rings, a core, and a rotation tick. */
private fun DrawScope.drawWhirlpool(projection: MapProjection, pool: Whirlpool) {
    // World radii are turned into pixels with projection.length, so the disc scales with zoom.
    val centre = projection.toScreen(pool.centerX, pool.centerZ)
    drawCircle(MapColors.whirlpool.copy(alpha = 0.18f), radius = projection.length(pool.radius), center = centre)
    drawCircle(MapColors.whirlpool.copy(alpha = 0.7f), radius = projection.length(pool.radius), center = centre, style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))))
    // These are two inner rings at 72% and 48% of the outer radius.
    for (frac in listOf(0.72f, 0.48f)) {
        drawCircle(MapColors.whirlpool.copy(alpha = 0.38f), radius = projection.length(pool.radius * frac), center = centre, style = Stroke(width = 1f))
    }
    // The core is filled and then stroked with the same radius.
    drawCircle(MapColors.whirlpoolCore, radius = projection.length(pool.coreRadius), center = centre)
    drawCircle(MapColors.whirlpool, radius = projection.length(pool.coreRadius), center = centre, style = Stroke(width = 1.5f))
    val tick = projection.length(pool.coreRadius)
    // The tick starts at the top of the core and slants right for clockwise pools and left
    // otherwise. It ends 0.9 core radii to the side and half a core radius higher.
    val sign = if (pool.clockwise) 1f else -1f
    drawLine(MapColors.rampLip, Offset(centre.x, centre.y - tick), Offset(centre.x + sign * tick * 0.9f, centre.y - tick * 1.5f), strokeWidth = 1.5f)
}

/** Geyser: a ring plus radial spouts. */
private fun DrawScope.drawGeyser(projection: MapProjection, geyser: Geyser) {
    val centre = projection.toScreen(geyser.centerX, geyser.centerZ)
    val radius = projection.length(geyser.radius)
    drawCircle(MapColors.geyser.copy(alpha = 0.16f), radius = radius, center = centre)
    drawCircle(MapColors.geyser.copy(alpha = 0.8f), radius = radius, center = centre, style = Stroke(width = 1.5f))
    for (spoke in 0 until GEYSER_SPOKES) {
        // The angle equals spoke × 2π / GEYSER_SPOKES, so with 8 spokes they lie 45° apart,
        // starting on the +x axis.
        val angle = spoke * (PI / (GEYSER_SPOKES / 2f)).toFloat()
        val dx = cos(angle)
        val dz = sin(angle)
        drawLine(MapColors.geyser.copy(alpha = 0.75f), Offset(centre.x + dx * radius * 0.3f, centre.y + dz * radius * 0.3f), Offset(centre.x + dx * radius * 0.8f, centre.y + dz * radius * 0.8f), strokeWidth = 1.5f)
    }
}

/**
 * The editor selection marker: a solid outline plus corner resize handles on the primary
 * selection; other selected items ([primary] = false) get a lighter, dashed outline.
 */
private fun DrawScope.drawSelection(
    editor: ArenaEditor,
    projection: MapProjection,
    item: ArenaItem,
    primary: Boolean,
) {
    // Items the editor cannot bound get no marker.
    val b = editor.boundsOf(item) ?: return
    val outline = if (primary) MapColors.selection else MapColors.selection.copy(alpha = 0.55f)
    val origin = projection.toScreen(b.x, b.y)
    val size = Size(projection.length(b.width), projection.length(b.height))
    drawRect(
        outline,
        topLeft = origin,
        size = size,
        style = if (primary) Stroke(width = 1.5f) else Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))),
    )
    // Handles are drawn only on the primary selection and only where handleAt would also accept
    // them.
    if (primary && item.isResizable) {
        for ((_, c) in handleCorners(b)) {
            val p = projection.toScreen(c)
            // The square is HANDLE_DRAW pixels wide and centred on the corner.
            val half = HANDLE_DRAW
            drawRect(MapColors.selection, topLeft = Offset(p.x - half / 2, p.y - half / 2), size = Size(half, half))
        }
    }
}

/**
 * Draws an axis-aligned world rectangle. Its y is the world z, and width and height are scaled to
 * pixels.
 */
private fun DrawScope.drawObstacle(
    projection: MapProjection,
    rect: Obstacle,
    color: Color,
) {
    drawRect(
        color,
        topLeft = projection.toScreen(rect.x, rect.y),
        size = Size(
            projection.length(rect.width),
            projection.length(rect.height),
        ),
    )
}

private fun DrawScope.drawBlob(
    projection: MapProjection,
    blob: ArenaLayout.Blob,
    color: Color,
) {
    // The blob is stored as centre and half extents, so the top-left is the centre minus the
    // halves; the corner radius is scaled like any length.
    drawRoundRect(
        color = color,
        topLeft = projection.toScreen(blob.centerX - blob.halfX, blob.centerZ - blob.halfZ),
        size = Size(
            projection.length(blob.halfX * 2f),
            projection.length(blob.halfZ * 2f),
        ),
        cornerRadius = CornerRadius(projection.length(blob.cornerRadius)),
    )
}

/**
 * The default radius is the shared editor pad radius, and callers pass another only for special
 * pads.
 */
private fun DrawScope.drawPad(
    projection: MapProjection,
    center: Vector2,
    color: Color,
    filled: Boolean,
    radius: Float = ARENA_PAD_RADIUS,
) {
    val at = projection.toScreen(center)
    val screenRadius = projection.length(radius)
    // Filled pads get a dark translucent outline so they stand out against a light fill; hollow
    // pads are a coloured ring only.
    if (filled) {
        drawCircle(color, screenRadius, at)
        drawCircle(Color.Black.copy(alpha = 0.45f), screenRadius, at, style = Stroke(width = 1.5f))
    } else {
        drawCircle(color, screenRadius, at, style = Stroke(width = 1.5f))
    }
}

private fun DrawScope.drawLabel(
    projection: MapProjection,
    center: Vector2,
    text: String,
    measurer: TextMeasurer,
) {
    // The text is measured every frame, and the layout size is used to centre it.
    val layout = measurer.measure(text = text, style = LabelStyle)
    val at = projection.toScreen(center)
    // The top-left is shifted by half the measured size so the text is centred on the pad.
    drawText(
        layout,
        topLeft = Offset(
            at.x - layout.size.width * 0.5f,
            at.y - layout.size.height * 0.5f,
        ),
    )
}

/**
 * A private top-level constant, so the style is built once rather than per label.
 */
private val LabelStyle = TextStyle(
    color = Color(0xFF061225),
    fontSize = 10.sp,
    fontWeight = FontWeight.Black,
)

/**
 * The when covers every PodStyle, so adding a style makes this fail to compile until a colour is
 * mapped.
 */
private fun color(style: ArenaLayout.PodStyle): Color = when (style) {
    ArenaLayout.PodStyle.Magenta -> MapColors.podMagenta
    ArenaLayout.PodStyle.Stripe -> MapColors.podStripe
    ArenaLayout.PodStyle.Rock -> MapColors.podRock
}

/**
 * Growing the half extents and the corner radius by the same amount gives an outline at an even
 * distance, which is what makes the coast band uniform.
 */
private fun ArenaLayout.Blob.grownBy(amount: Float): ArenaLayout.Blob = copy(
    halfX = halfX + amount,
    halfZ = halfZ + amount,
    cornerRadius = cornerRadius + amount,
)

/** A world point [along] units along [heading] and [across] units off the rect's centre axis. */
private fun pointAlong(rect: Obstacle, heading: Heading, along: Float, across: Float): Vector2 {
    val centerX = rect.x + rect.width * 0.5f
    val centerZ = rect.y + rect.height * 0.5f
    // The across direction is heading rotated a quarter turn, (-dz, dx).
    return Vector2(
        centerX + heading.dx * along - heading.dz * across,
        centerZ + heading.dz * along + heading.dx * across,
    )
}

/** [count] V-shaped chevrons spread along [rect], pointing along [heading]. */
private fun DrawScope.drawChevrons(
    projection: MapProjection,
    rect: Obstacle,
    heading: Heading,
    color: Color,
    count: Int = 3,
) {
    // A heading with a nonzero dx is taken as running along x, so chevrons span the width;
    // otherwise they span the height.
    val alongLen = if (heading.dx != 0f) rect.width else rect.height
    val acrossLen = if (heading.dx != 0f) rect.height else rect.width
    val alongHalf = alongLen * 0.5f
    val acrossHalf = acrossLen * 0.5f
    // The arm reaches 34% of the half-length across the heading, and the tip sits 18% of the
    // half-length ahead along it.
    val arm = acrossHalf * 0.34f
    val tip = alongHalf * 0.18f
    for (i in 0 until count) {
        // A single chevron is centred, and otherwise they are spread evenly from end to end.
        val frac = if (count == 1) 0.5f else i / (count - 1).toFloat()
        // The bases span ±70% of the half-length, shifted back half a tip so each V is centred.
        // For width 200 and three chevrons, alongHalf is 100 and tip is 18, so the bases are -79,
        // -9 and 61 and the tips are -61, 9 and 79.
        val base = (frac - 0.5f) * alongHalf * 1.4f - tip * 0.5f
        // Each V runs from one arm end through the tip to the other arm end, as an open stroked
        // path.
        val path = Path().apply {
            moveTo(projection.toScreen(pointAlong(rect, heading, base, -arm)))
            lineTo(projection.toScreen(pointAlong(rect, heading, base + tip, 0f)))
            lineTo(projection.toScreen(pointAlong(rect, heading, base, arm)))
        }
        drawPath(path, color, style = Stroke(width = 2f))
    }
}

/**
 * These overloads let drawChevrons pass screen Offsets straight to the path.
 */
private fun androidx.compose.ui.graphics.Path.moveTo(offset: Offset) = moveTo(offset.x, offset.y)
private fun androidx.compose.ui.graphics.Path.lineTo(offset: Offset) = lineTo(offset.x, offset.y)

private fun DrawScope.drawBridgeSpan(
    projection: MapProjection,
    bridge: ArenaLayout.BridgeDescriptor,
    fromZ: Float,
    toZ: Float,
    color: Color,
) {
    // The span is the full bridge width over the given z range; its height is toZ minus fromZ.
    drawObstacle(
        projection,
        Obstacle(bridge.minX, fromZ, bridge.width, toZ - fromZ),
        color,
    )
}
