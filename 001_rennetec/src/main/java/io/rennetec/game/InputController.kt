/*
 * Merges on-screen, keyboard and gamepad input into one PlayerInput each time snapshot is called.
 * Each source keeps its own axes, and snapshot adds them, clamps the sums to -1..1 and ORs the
 * action flags together. A press from any source is latched in pendingActionPress until the next
 * snapshot consumes it. That way, a tap that starts and ends between two snapshots still yields
 * actionPressed once.
 */
package io.rennetec.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class InputController {
    /**
     * Held in Compose state, so composables that read these values recompose when they change.
     */
    var throttle by mutableStateOf(0f)
    var steer by mutableStateOf(0f)
    private var actionHeldState by mutableStateOf(false)

    // Pressing the on-screen action queues a press so short taps are not lost between snapshots.
    var actionHeld: Boolean
        get() = actionHeldState
        set(value) {
            if (value && !actionHeldState) pendingActionPress = true
            actionHeldState = value
        }

    private var forwardPressed = false
    private var reversePressed = false
    private var leftPressed = false
    private var rightPressed = false
    private var keyboardThrottle = 0f
    private var keyboardSteer = 0f
    private var keyboardAction = false

    private var gamepadThrottle = 0f
    private var gamepadSteer = 0f
    private var gamepadAction = false

    private var previousActionDown = false
    private var pendingActionPress = false

    fun setKeyboardAction(pressed: Boolean) {
        if (pressed && !keyboardAction) pendingActionPress = true
        keyboardAction = pressed
    }

    fun applyGamepad(steer: Float, throttle: Float, action: Boolean) {
        gamepadSteer = steer.coerceIn(-1f, 1f)
        gamepadThrottle = throttle.coerceIn(-1f, 1f)
        // A gamepad press is only queued while the on-screen action is not already held.
        if (action && !gamepadAction && !actionHeld) pendingActionPress = true
        gamepadAction = action
    }

    fun setForwardPressed(pressed: Boolean) {
        forwardPressed = pressed
        updateKeyboardAxes()
    }

    fun setReversePressed(pressed: Boolean) {
        reversePressed = pressed
        updateKeyboardAxes()
    }

    fun setLeftPressed(pressed: Boolean) {
        leftPressed = pressed
        updateKeyboardAxes()
    }

    fun setRightPressed(pressed: Boolean) {
        rightPressed = pressed
        updateKeyboardAxes()
    }

    private fun updateKeyboardAxes() {
        keyboardThrottle = when {
            // Holding two opposite keys cancels out to 0.
            forwardPressed == reversePressed -> 0f
            forwardPressed -> 1f
            else -> -1f
        }
        keyboardSteer = when {
            leftPressed == rightPressed -> 0f
            leftPressed -> -1f
            else -> 1f
        }
    }

    fun snapshot(): PlayerInput {
        val actionDown = actionHeld || gamepadAction || keyboardAction
        // This is a rising-edge check: an action held across two snapshots reports actionPressed
        // only on the first of them.
        val actionPressed = pendingActionPress || (actionDown && !previousActionDown)
        pendingActionPress = false
        previousActionDown = actionDown
        // Sources add before clamping. For example, an on-screen throttle of 0.5 plus a keyboard
        // throttle of 1 gives 1.5, which is clamped to 1.
        return PlayerInput(
            throttle = (throttle + gamepadThrottle + keyboardThrottle).coerceIn(-1f, 1f),
            steer = (steer + gamepadSteer + keyboardSteer).coerceIn(-1f, 1f),
            action = actionDown,
            actionPressed = actionPressed,
        )
    }

    fun reset() {
        forwardPressed = false
        reversePressed = false
        leftPressed = false
        rightPressed = false
        keyboardThrottle = 0f
        keyboardSteer = 0f
        keyboardAction = false
        throttle = 0f
        steer = 0f
        // This goes through the custom setter, and with false it only clears the held state.
        actionHeld = false
        gamepadThrottle = 0f
        gamepadSteer = 0f
        gamepadAction = false
        previousActionDown = false
        pendingActionPress = false
    }
}
