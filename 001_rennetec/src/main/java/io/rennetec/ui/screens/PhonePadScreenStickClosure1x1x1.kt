package io.rennetec.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot

/**
 * Drives an on-screen stick: origin is where the touch landed, knob is the offset from it, and
 * state gets both axes scaled to -1..1.
 */
internal class PhonePadScreenStickClosure1x1x1(
    private val reach: Float,
    private val state: StickState,
    private val origin: MutableState<Offset?>,
    private val knob: MutableState<Offset>
) : suspend AwaitPointerEventScope.() -> Unit {

    override suspend fun invoke(scope: AwaitPointerEventScope) {
        scope.stickGesture()
    }

    private suspend fun AwaitPointerEventScope.stickGesture() {
        val down = awaitFirstDown()
        origin.value = down.position
        knob.value = Offset.Zero
        var pointerId = down.id
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == pointerId }
            // Ends when the tracked pointer lifts or is no longer reported; later fingers are
            // ignored.
            if (change == null || !change.pressed) break
            val position = change.position
            val currentOrigin = origin.value
            val delta = position - (currentOrigin ?: change.position)
            val distance = hypot(delta.x, delta.y)
            // Keep the knob within the stick's reach.
            knob.value = if (distance > reach) delta * (reach / distance) else delta
            val currentKnob = knob.value
            state.x = currentKnob.x / reach
            // Screen y grows downward, so it is negated to make pushing up positive.
            state.y = -currentKnob.y / reach
            change.consume()
            pointerId = change.id
        }
        // Resets after release so the stick reads centered with no origin shown.
        origin.value = null
        knob.value = Offset.Zero
        state.x = 0f
        state.y = 0f
    }
}
