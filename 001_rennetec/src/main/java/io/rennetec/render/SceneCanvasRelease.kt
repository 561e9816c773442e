/*
 * Cleanup for a scene canvas's DisposableEffect: it gives up the renderer's shared owner window if
 * this canvas still holds it, then disposes the canvas.
 */
package io.rennetec.render

import androidx.compose.runtime.DisposableEffectResult
import javax.swing.SwingUtilities

internal class SceneCanvasRelease(private val canvas: SceneCanvas) : DisposableEffectResult {
    override fun dispose() {
        // Clears the shared owner only if it still points at this canvas's window, so a newer
        // scene's owner is kept.
        if (PlatformSceneRenderer.sceneOwnerWindow === SwingUtilities.getWindowAncestor(canvas)) {
            PlatformSceneRenderer.sceneOwnerWindow = null
        }
        canvas.dispose()
    }
}
