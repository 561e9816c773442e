package io.rennetec.editor

import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoostPad
import io.rennetec.game.Current
import io.rennetec.game.Obstacle
import io.rennetec.game.Ramp
import io.rennetec.game.Shallow
import io.rennetec.game.Vector2

internal const val ARENA_PAD_RADIUS = 46f
private val ARENA_MIN_SIZE = 60f
private val ARENA_MIN_HALF = 30f

internal fun ArenaItem.describe() = when (this) {
    ArenaItem.Plaza -> "Island"
    ArenaItem.Pier -> "Pier"
    ArenaItem.Bridge -> "Bridge"
    ArenaItem.Helipad -> "Helipad"
    is ArenaItem.Pod -> "Pod ${index + 1}"
    is ArenaItem.Pit -> "Fire pit ${index + 1}"
    is ArenaItem.Boost -> "Boost pad ${index + 1}"
    is ArenaItem.Spawn -> if (index == 0) "Player start" else "Start pad ${index + 1}"
    is ArenaItem.Respawn -> "Respawn ${index + 1}"
    is ArenaItem.Crate -> "Crate pad ${index + 1}"
    is ArenaItem.Ramp -> "Ramp ${index + 1}"
    is ArenaItem.Whirlpool -> "Whirlpool ${index + 1}"
    is ArenaItem.Current -> "Current ${index + 1}"
    is ArenaItem.Geyser -> "Geyser ${index + 1}"
    is ArenaItem.Shallow -> "Shallows ${index + 1}"
}

/**
 * The fixed single items (Plaza, Pier, Bridge, Helipad) cannot be removed.
 */
internal fun ArenaItem.isRemovable() = this is ArenaItem.Pod || this is ArenaItem.Pit ||
    this is ArenaItem.Boost || this is ArenaItem.Spawn || this is ArenaItem.Respawn ||
    this is ArenaItem.Crate || this is ArenaItem.Ramp || this is ArenaItem.Whirlpool ||
    this is ArenaItem.Current || this is ArenaItem.Geyser || this is ArenaItem.Shallow

/**
 * Single items have no index, so they report 0.
 */
internal fun ArenaItem.indexOrZero() = when (this) {
    is ArenaItem.Pod -> index
    is ArenaItem.Pit -> index
    is ArenaItem.Boost -> index
    is ArenaItem.Ramp -> index
    is ArenaItem.Whirlpool -> index
    is ArenaItem.Current -> index
    is ArenaItem.Geyser -> index
    is ArenaItem.Shallow -> index
    is ArenaItem.Spawn -> index
    is ArenaItem.Respawn -> index
    is ArenaItem.Crate -> index
    else -> 0
}

private val Obstacle.center: Vector2 get() = Vector2(x + width * 0.5f, y + height * 0.5f)
private val BoostPad.center: Vector2 get() = Vector2(x + width * 0.5f, y + height * 0.5f)
private val ArenaLayout.Blob.center: Vector2 get() = Vector2(centerX, centerZ)
internal fun Vector2.padBounds() = Obstacle(x - ARENA_PAD_RADIUS, y - ARENA_PAD_RADIUS, ARENA_PAD_RADIUS * 2f, ARENA_PAD_RADIUS * 2f)
/**
 * Equality within one unit on each axis absorbs float drift from centering.
 */
internal fun Vector2.near(other: Vector2) = kotlin.math.abs(x - other.x) < 1f && kotlin.math.abs(y - other.y) < 1f

internal fun ArenaLayout.Blob.bounds() = Obstacle(
    centerX - halfX,
    centerZ - halfZ,
    halfX * 2f,
    halfZ * 2f,
)

internal fun Obstacle.contains(point: Vector2) = point.x >= x && point.x <= x + width && point.y >= y && point.y <= y + height

private fun Obstacle.centeredOn(center: Vector2) = Obstacle(
    center.x - width * 0.5f,
    center.y - height * 0.5f,
    width,
    height,
)

private fun BoostPad.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Ramp.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Current.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun Shallow.centeredOn(center: Vector2) = copy(
    x = center.x - width * 0.5f,
    y = center.y - height * 0.5f,
)

private fun ArenaLayout.Blob.centeredOn(center: Vector2) = copy(
    centerX = center.x,
    centerZ = center.y,
)

// Shifts every z station by the same offset so the span's midpoint lands on the center.
private fun ArenaLayout.BridgeDescriptor.centeredOn(center: Vector2): ArenaLayout.BridgeDescriptor {
    // The span midpoint is taken from the outer ramp ends, so deck and ramp lengths are kept; e.g.
    // ramps at 100 and 300 with center 250 give dz = 50.
    val dz = center.y - (northRampStartZ + southRampEndZ) * 0.5f
    return copy(
        centerX = center.x,
        northRampStartZ = northRampStartZ + dz,
        northDeckStartZ = northDeckStartZ + dz,
        southDeckEndZ = southDeckEndZ + dz,
        southRampEndZ = southRampEndZ + dz,
    )
}

/**
 * The corner is mirrored about the fixed center, so half extents are the absolute distances,
 * floored at ARENA_MIN_HALF; the corner radius is clamped so it never exceeds the smaller new
 * half.
 */
internal fun ArenaLayout.Blob.resizedAround(corner: Vector2) = copy(
    halfX = maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.x - centerX)),
    halfZ = maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.y - centerZ)),
    cornerRadius = minOf(cornerRadius, minOf(maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.x - centerX)), maxOf(ARENA_MIN_HALF, kotlin.math.abs(corner.y - centerZ)))),
)

/**
 * Clamps to [0, smaller half extent], so a radius never overruns either side.
 */
internal fun ArenaLayout.Blob.withCornerRadius(value: Float) =
    copy(cornerRadius = value.coerceIn(0f, minOf(halfX, halfZ)))

private fun ArenaLayout.Blob.withSize(id: ArenaFieldId, size: Float): ArenaLayout.Blob {
    val next = if (id == ArenaFieldId.Width) copy(halfX = maxOf(ARENA_MIN_HALF, size * 0.5f))
    else copy(halfZ = maxOf(ARENA_MIN_HALF, size * 0.5f))
    // Shrinking one side can leave the old corner radius larger than the new half; re-clamp it.
    return next.copy(cornerRadius = minOf(next.cornerRadius, minOf(next.halfX, next.halfZ)))
}

private fun Obstacle.withSize(id: ArenaFieldId, size: Float): Obstacle {
    val centerX = x + width * 0.5f
    val centerZ = y + height * 0.5f
    // The size changes symmetrically around the current center; a width of 80 centered at 100
    // gives x = 60.
    return if (id == ArenaFieldId.Width) Obstacle(centerX - size * 0.5f, y, size, height)
    else Obstacle(x, centerZ - size * 0.5f, width, size)
}

/**
 * The edge opposite the dragged handle stays fixed; dragging past it flips the box instead of
 * giving a negative size, and each side is at least ARENA_MIN_SIZE.
 */
private fun Obstacle.resized(handle: ResizeHandle, corner: Vector2): Obstacle {
    val westEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.SouthWest
    val northEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.NorthEast
    val anchorX = if (westEdge) x + width else x
    val anchorZ = if (northEdge) y + height else y
    val nextWidth = maxOf(ARENA_MIN_SIZE, kotlin.math.abs(corner.x - anchorX))
    val nextHeight = maxOf(ARENA_MIN_SIZE, kotlin.math.abs(corner.y - anchorZ))
    return Obstacle(
        x = if (corner.x < anchorX) anchorX - nextWidth else anchorX,
        y = if (corner.y < anchorZ) anchorZ - nextHeight else anchorZ,
        width = nextWidth,
        height = nextHeight,
    )
}

private fun ArenaLayout.BridgeDescriptor.resized(handle: ResizeHandle, corner: Vector2): ArenaLayout.BridgeDescriptor {
    val northEdge = handle == ResizeHandle.NorthWest || handle == ResizeHandle.NorthEast
    // Deck width is symmetric about centerX and always leaves ARENA_MIN_SIZE between the two
    // edges.
    val nextDeck = maxOf(edgeWidth * 2f + ARENA_MIN_SIZE, kotlin.math.abs(corner.x - centerX) * 2f)
    return copy(
        deckWidth = nextDeck,
        northRampStartZ = if (northEdge) minOf(corner.y, northDeckStartZ - ARENA_MIN_SIZE) else northRampStartZ,
        southRampEndZ = if (northEdge) southRampEndZ else maxOf(corner.y, southDeckEndZ + ARENA_MIN_SIZE),
    )
}

/**
 * An index out of range returns the list unchanged instead of throwing.
 */
internal fun <T> List<T>.replaced(index: Int, transform: (T) -> T) =
    if (index !in indices) this else mapIndexed { i, item -> if (i == index) transform(item) else item }

/**
 * An index out of range removes nothing.
 */
internal fun <T> List<T>.without(index: Int) =
    if (index !in indices) this else filterIndexed { i, _ -> i != index }
