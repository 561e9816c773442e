package io.rennetec.render

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController

/**
 * A swappable scene backend. Each renderer draws a [GameSnapshot] through
 * [Scene]; the flags tell the caller how the backend fits in with the HUD and
 * the game loop.
 */
interface SceneRenderer {
    /**
     * Draws [snapshot] into [modifier]. [frameSource], when set, supplies a
     * snapshot for a given interpolation alpha; [splitViewers] lists one viewer
     * kart id per split view (empty for a single view).
     */
    @Composable
    fun Scene(
        snapshot: GameSnapshot,
        modifier: Modifier,
        input: InputController? = null,
        onPause: (() -> Unit)? = null,
        nativeSurfaceVisible: Boolean = true,
        frameSource: ((alpha: Float) -> GameSnapshot)? = null,
        splitViewers: List<Int> = emptyList(),
    )

    /**
     * Whether the touch controls are laid out inside the scene's frame.
     */
    val touchLayoutInFrame: Boolean get() = false

    /**
     * Whether this backend draws its own HUD inside [Scene], so the caller
     * need not draw one with [HudLayer].
     */
    val drawsOwnHud: Boolean get() = false

    /**
     * Whether this backend drives the game loop itself.
     */
    val drivesGameLoop: Boolean get() = false

    /**
     * Whether this backend keeps driving the game loop while it is hidden.
     */
    val drivesGameLoopWhenHidden: Boolean get() = false

    /**
     * Draws the HUD [content] over the scene when [visible]. The default
     * implementation does not use [input].
     */
    @Composable
    fun HudLayer(visible: Boolean, input: InputController?, content: @Composable () -> Unit) {
        // Backends that draw their own HUD can override this; the default only checks visibility
        // and ignores input.
        if (visible) content()
    }
}
