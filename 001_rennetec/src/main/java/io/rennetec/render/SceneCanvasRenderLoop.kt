/*
 * Drives a scene canvas from the Compose frame clock until its coroutine is cancelled. Each frame
 * it checks that the canvas can draw, records the canvas's window as PlatformSceneRenderer's
 * shared owner, runs the one-time macOS setup, and then renders. The owner field is shared with
 * SceneCanvasRelease, which clears it on dispose.
 */
package io.rennetec.render

import androidx.compose.runtime.withFrameNanos
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class SceneCanvasRenderLoop(
    private val canvas: SceneCanvas,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Local to this loop, so a restarted effect prepares the macOS context again.
        var macContextPrepared = false

        while (scope.isActive) {
            // Paces rendering to the Compose frame clock, at most one render per frame.
            withFrameNanos { }
            // Skips frames while the canvas is hidden, not laid out or off screen, since it has no
            // drawable surface then.
            if (canvas.isVisible && canvas.isValid && canvas.isShowing) {
                val sceneWindow = SwingUtilities.getWindowAncestor(canvas)
                // The owner is written only when it changes, so moving the canvas to another
                // window updates it on the next drawn frame.
                if (PlatformSceneRenderer.sceneOwnerWindow !== sceneWindow) {
                    PlatformSceneRenderer.sceneOwnerWindow = sceneWindow
                }
                // One-time platform setup before the first render.
                if (!macContextPrepared) {
                    // os.name is read only on the first drawable frame; any name containing "mac",
                    // in any letter case, takes the setup path.
                    if (System.getProperty("os.name").contains("mac", ignoreCase = true)) {
                        // Context preparation runs off the UI thread. Binding the drawing surface
                        // happens back on the calling context.
                        withContext(Dispatchers.IO) {
                            canvas.prepareMacContext()
                        }
                        canvas.bindMacDrawingSurface()
                    }
                    // Set on every platform, so the OS check runs only once.
                    macContextPrepared = true
                }
                canvas.render()
            }
        }
    }
}
