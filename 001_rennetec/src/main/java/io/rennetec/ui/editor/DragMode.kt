package io.rennetec.ui.editor

import io.rennetec.editor.ArenaItem
import io.rennetec.editor.ResizeHandle

/** What the current pointer gesture is doing. */
internal sealed interface DragMode {
    /** Moving a group of items; [lastX]/[lastZ] are the pointer's previous world position. */
    data class MoveGroup(val lastX: Float, val lastZ: Float) : DragMode

    /** Moving the single [item], held at the grab point [grabX]/[grabZ]. */
    data class Move(val item: ArenaItem, val grabX: Float, val grabZ: Float) : DragMode

    /** Resizing [item] through one of its [handle]s. */
    data class Resize(val item: ArenaItem, val handle: ResizeHandle) : DragMode

    /** Panning the viewport. */
    data object Pan : DragMode
}
