package io.rennetec.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal fun PhonePadScreenHoldPadClosure1x1x1(
    held: MutableState<Boolean>,
    report: State<(Boolean) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown()
    held.value = true
    report.value(true)
    try {
        while (true) {
            val event = awaitPointerEvent()
            if (event.changes.none { it.pressed }) break
        }
    } finally {
        // Always release, even if the gesture is cancelled.
        held.value = false
        report.value(false)
    }
}
