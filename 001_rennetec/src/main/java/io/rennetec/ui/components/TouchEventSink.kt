package io.rennetec.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that keeps awaiting pointer events for as long as it
 * is attached.
 */
internal object TouchEventSink : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The loop never ends by itself and keeps awaiting events until the handler is detached.
        awaitPointerEventScope { while (true) awaitPointerEvent() }
    }
}
