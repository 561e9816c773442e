package io.rennetec.render

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Container
import java.awt.Window

/**
 * Detaches the bounds listener from both the window and its content pane, matching where it was
 * registered.
 */
class PlatformSceneRendererHudLayerLambdaInlinedOnDisposeClosure4x0x1(
    private val owner: Window,
    private val listener: PlatformSceneRendererHudLayerListenerClosure1x1x1,
    private val contentPane: Container,
) : DisposableEffectResult {
    override fun dispose() {
        owner.removeComponentListener(listener)
        contentPane.removeComponentListener(listener)
    }
}
