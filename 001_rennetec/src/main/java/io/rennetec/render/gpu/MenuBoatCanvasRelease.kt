/*
 * Gives a DisposableEffect its cleanup: each dispose, on a key change or on removal, releases the
 * canvas.
 */
package io.rennetec.render.gpu

import androidx.compose.runtime.DisposableEffectResult

internal class MenuBoatCanvasRelease(
    private val canvas: MenuBoatCanvas,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, releasing the canvas.
     */
    override fun dispose() {
        canvas.release()
    }
}
