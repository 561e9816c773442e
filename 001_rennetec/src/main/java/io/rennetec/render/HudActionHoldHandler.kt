/*
 * Turns pointer presses into the InputController's actionHeld flag. The flag is true from the
 * first unconsumed down until every pointer is up, and each gesture gets its own hold.
 */
package io.rennetec.render

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.rennetec.game.InputController

/**
 * Maps any touch or click to a held action. A null input still consumes gestures but drives
 * nothing.
 */
internal class HudActionHoldHandler(private val input: InputController?) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Only unconsumed downs start a hold, so presses already handled by other HUD elements
            // are ignored.
            awaitFirstDown(requireUnconsumed = true)
            // The flag is set right after the down, so the action starts on press, not on release.
            input?.actionHeld = true
            try {
                // Hold the action until no pointer is pressed anymore.
                while (true) {
                    val event = awaitPointerEvent()
                    // With two fingers down, lifting one keeps the hold; the hold ends only when
                    // no pointer is pressed.
                    val pressedAnyPointer = event.changes.any { it.pressed }
                    if (!pressedAnyPointer) break
                }
            } finally {
                // Because this is in finally, the flag also drops when the gesture coroutine is
                // cancelled, for example when the pointer input is removed mid-press.
                input?.actionHeld = false
            }
        }
    }
}
