/*
 * Turns desktop key presses and releases into InputController flags on one focusable Compose
 * element. Keys are caught in the preview pass, so a handled key is consumed before any child sees
 * it. Each key sets a flag on KeyDown and clears the same flag on KeyUp. platformGameControls
 * wraps this and resets the input when focus is lost, because the key-ups will then never arrive.
 */
package io.rennetec.ui.input

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import io.rennetec.game.InputController

/**
 * Returning true consumes the event, while unlisted keys return false and pass on to other
 * handlers. The caller must ask the focusRequester for focus, or no key events reach this element.
 */
fun Modifier.desktopKeyboardControls(
    input: InputController,
    focusRequester: FocusRequester,
    onEscape: () -> Unit,
): Modifier = this
    .focusRequester(focusRequester)
    .focusable()
    .onPreviewKeyEvent { event ->
        when (event.type) {
            KeyEventType.KeyDown -> {
                when (event.key) {
                    Key.W, Key.DirectionUp -> { input.setForwardPressed(true); true }
                    Key.S, Key.DirectionDown -> { input.setReversePressed(true); true }
                    Key.A, Key.DirectionLeft -> { input.setLeftPressed(true); true }
                    Key.D, Key.DirectionRight -> { input.setRightPressed(true); true }
                    // All five keys share one action flag, so releasing any one of them clears it
                    // even while another is still held.
                    Key.Spacebar, Key.E, Key.F, Key.CtrlLeft, Key.Enter -> { input.setKeyboardAction(true); true }
                    // Escape acts only on press and has no KeyUp case, so its release returns
                    // false.
                    Key.Escape -> { onEscape(); true }
                    else -> false
                }
            }

            // Mirrors the KeyDown table, so every flag set on press is cleared on release.
            // Repeated KeyDown events only set the flag to true again.
            KeyEventType.KeyUp -> {
                when (event.key) {
                    Key.W, Key.DirectionUp -> { input.setForwardPressed(false); true }
                    Key.S, Key.DirectionDown -> { input.setReversePressed(false); true }
                    Key.A, Key.DirectionLeft -> { input.setLeftPressed(false); true }
                    Key.D, Key.DirectionRight -> { input.setRightPressed(false); true }
                    Key.Spacebar, Key.E, Key.F, Key.CtrlLeft, Key.Enter -> { input.setKeyboardAction(false); true }
                    else -> false
                }
            }

            else -> false
        }
    }

// No-op on desktop: key input is wired through desktopKeyboardControls.
fun attachKeyboardControls(input: InputController) = Unit

/**
 * The game box's controls on desktop: the keyboard controls above, and when the box loses key
 * focus (another window or control took it, so key-ups will not arrive) every held key is let go
 * and [onCancelAction] drops a half-made action.
 */
fun Modifier.platformGameControls(
    input: InputController,
    focusRequester: FocusRequester,
    onEscape: () -> Unit,
    onCancelAction: () -> Unit,
): Modifier = this
    .onFocusChanged { if (!it.isFocused) { input.reset(); onCancelAction() } }
    .desktopKeyboardControls(input, focusRequester, onEscape)
