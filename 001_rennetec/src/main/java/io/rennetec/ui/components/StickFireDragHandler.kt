package io.rennetec.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.rennetec.settings.TouchControlLayout

/**
 * Pointer-input handler for the draggable stick/fire widgets. It marks the
 * control as being moved and writes movement into the layout draft.
 */
internal class StickFireDragHandler(
    private val dragging: MutableState<Boolean>,
    private val w: Float,
    private val sizePx: Float,
    private val h: Float,
    private val isStick: Boolean,
    private val draft: MutableState<TouchControlLayout>,
) : PointerInputEventHandler {
    /**
     * dragging stays true from drag start until the drag ends or is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = { dragging.value = false },
            onDragCancel = { dragging.value = false },
        ) { change, dragAmount ->
            change.consume()
            // Drag in fractions of the *movable* room (panel minus button), so a
            // full sweep pins the widget to the far edge.
            val dx = dragAmount.x / (w - sizePx).coerceAtLeast(1f)
            val dy = dragAmount.y / (h - sizePx).coerceAtLeast(1f)
            // Each step adds to the current draft and is then passed through sanitized, so no drag
            // is applied to an older copy.
            draft.value = (
                if (isStick) draft.value.copy(
                    stickX = draft.value.stickX + dx,
                    stickY = draft.value.stickY + dy,
                ) else draft.value.copy(
                    fireX = draft.value.fireX + dx,
                    fireY = draft.value.fireY + dy,
                )
            ).sanitized()
        }
    }
}
