/*
 * Builds the pointer-input body for the menu boat turntable, handling one gesture from the first
 * down to the release. While a finger drags, each horizontal step rotates the yaw and the speed of
 * that step is kept. On lift that speed becomes the clamped flick and the idle spin is switched
 * back on. The three MutableStates are shared with whatever animates and draws the boat, and this
 * code writes all of them.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Drag turns the boat; on release the drag velocity becomes a flick and the idle spin resumes. */
internal fun TurntableFlickGesture(
    idleSpin: MutableState<Boolean>,
    flick: MutableState<Float>,
    yaw: MutableState<Float>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    idleSpin.value = false
    /**
     * Zeroing the flick at touch-down stops the boat at once instead of letting the old flick
     * fight the new drag.
     */
    flick.value = 0f // stop any flick still in progress
    var lastX = down.position.x
    var lastTime = down.uptimeMillis
    var release = 0f
    val pointerId = down.id
    val released = drag(pointerId) { change ->
        val dx = change.position.x - lastX
        // The yaw is updated on every move event from that event's x step alone, not from the
        // total distance since touch-down.
        yaw.value = menuBoatYawAfterDrag(yaw.value, dx)
        // Same-millisecond events are treated as 1 ms apart, so the division stays finite.
        val dt = (change.uptimeMillis - lastTime).coerceAtLeast(1L) / 1000f
        // Only the last step is used: 20 px in 16 ms gives −0.2/0.016 = −12.5, which is clamped to
        // −8 on release.
        release = (-dx * 0.01f) / dt // velocity used for the flick on release
        // lastX and lastTime advance after each event, so dx and dt always cover only the latest
        // step.
        lastX = change.position.x
        lastTime = change.uptimeMillis
        // Consuming each change marks it as handled for other pointer handlers.
        change.consume()
    }
    // A cancelled drag must not fling the boat (release reports false there).
    flick.value = if (released) release.coerceIn(-8f, 8f) else 0f
    /**
     * The spin resumes after both a finished and a cancelled drag.
     */
    idleSpin.value = true
}
