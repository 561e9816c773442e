package io.rennetec.render.gpu

import androidx.compose.runtime.DisposableEffectResult

internal class NativeMenuBoatPreviewDesktopNativeMenuBoatPreviewLambdaInlinedOnDisposeClosure11x0x1(
    private val canvas: MenuBoatCanvas,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, releasing the canvas.
     */
    override fun dispose() {
        canvas.release()
    }
}
