/*
 * Builds the pointer handler for one drag on the GL menu boat. The first press sets dragging, even
 * if that press was already consumed, and each horizontal move turns dragYaw; the whole input is
 * replaced through copy every time.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import io.rennetec.render.gl.GlMenuBoatState

internal fun MacMenuBoatDragGesture(state: GlMenuBoatState): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    state.input = state.input.copy(dragging = true)
    var previous = down.position.x
    try {
        // previous holds the last x, so each event adds only its own motion: moving 30 px right
        // lowers dragYaw by 0.3.
        drag(down.id) { change ->
            state.input = state.input.copy(dragYaw = menuBoatYawAfterDrag(state.input.dragYaw, change.position.x - previous))
            previous = change.position.x
            // Consuming stops other pointer handlers from reacting to the same move.
            change.consume()
        }
    } finally {
        // Dragging is cleared even when the gesture is cancelled or the coroutine ends.
        state.input = state.input.copy(dragging = false)
    }
}
