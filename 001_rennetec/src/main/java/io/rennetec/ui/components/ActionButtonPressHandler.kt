/*
 * Returns the onPress lambda for Compose press detection. It raises the shared pressed state and
 * the callback, suspends in tryAwaitRelease until the pointer lifts or the gesture is cancelled,
 * then lowers both.
 */
package io.rennetec.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press-gesture handler bound to one round action button. It reports a press
 * on touch down and a release once the press ends or is cancelled.
 */
internal fun ActionButtonPressHandler(
    onPressed: (Boolean) -> Unit,
    pressed: MutableState<Boolean>,
): suspend PressGestureScope.(Offset) -> Unit = {
    // The pressed state and the callback are set together, so the drawn state matches what the
    // game receives.
    pressed.value = true
    onPressed(true)
    // The finally block sends a release even when the wait is cancelled, so the button cannot
    // stay stuck down.
    try {
        // The Boolean result, released or cancelled, is ignored, because both outcomes end the
        // press in the same way.
        tryAwaitRelease()
    } finally {
        pressed.value = false
        onPressed(false)
    }
}
