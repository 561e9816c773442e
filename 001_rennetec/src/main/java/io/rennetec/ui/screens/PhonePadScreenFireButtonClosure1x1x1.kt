package io.rennetec.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import io.rennetec.net.PhonePadClient

// Presses fire on the first touch and releases it once no pointer is pressed any more.
internal fun PhonePadScreenFireButtonClosure1x1x1(
    client: PhonePadClient,
    held: MutableState<Boolean>,
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown()
    held.value = true
    client.setFire(true)
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.none { it.pressed }) break
    }
    held.value = false
    client.setFire(false)
}
