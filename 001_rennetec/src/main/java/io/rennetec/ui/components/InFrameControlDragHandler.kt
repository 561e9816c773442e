package io.rennetec.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchPadLayout

/**
 * Pointer-input handler for an in-frame editor control. It performs raw drag
 * detection and then looks up the current live item before applying movement.
 */
internal class InFrameControlDragHandler(
    private val item: EditorControl,
    private val dragging: MutableState<String?>,
    private val liveItems: State<List<EditorControl>>,
    private val unit: Float,
    private val designWidth: Float,
    private val draft: MutableState<TouchControlLayout>,
    private val padDraft: MutableState<TouchPadLayout>,
) : PointerInputEventHandler {
    /**
     * Each drag sets dragging to this item's key and clears it to null on end or cancel, so at
     * most one control reads as held.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragging.value = item.key },
            onDragEnd = { dragging.value = null },
            onDragCancel = { dragging.value = null },
        ) { change, dragAmount ->
            change.consume()
            // Follow the finger against the *current* (just-updated) item.
            val live = liveItems.value.firstOrNull { it.key == item.key } ?: return@detectDragGestures
            // Movement is stored in units of unit, not pixels; with unit 200, a 50 px drag moves
            // the control by 0.25.
            val dxFrac = dragAmount.x / unit
            val dyFrac = dragAmount.y / unit
            // A control with no slot edits the main layout draft, and one with a slot edits the
            // pad layout draft instead.
            if (live.slot == null) draft.value = draft.value.moved(live.target, dxFrac, dyFrac, designWidth)
            else padDraft.value = padDraft.value.moved(live, dxFrac, dyFrac, designWidth)
        }
    }
}
