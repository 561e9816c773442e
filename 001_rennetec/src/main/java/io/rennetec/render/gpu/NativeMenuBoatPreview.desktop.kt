/*
 * Embeds a GPU-rendered boat preview for the menu as a Swing canvas inside Compose, and returns
 * false once rendering has failed. On macOS the work goes to MacMenuBoatPreview instead. Otherwise
 * each recomposition copies the model, the backdrop bitmap and the input into a shared
 * GlMenuBoatState. A per-frame loop then renders the canvas. The backdrop comes from the layout
 * that trackMenuPreview reports.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import io.rennetec.render.gl.GlMenuBoatState
import io.rennetec.render.gl.MenuPreviewLayout
import io.rennetec.render.gl.trackMenuPreview
import io.rennetec.render.gltf.GltfModel
import io.rennetec.ui.hud.HudBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun NativeMenuBoatPreview(model: GltfModel?, modifier: Modifier, animate: Boolean): Boolean {
    if (System.getProperty("os.name").contains("mac", true)) {
        return MacMenuBoatPreview(model, modifier, animate)
    }
    // When not animating, an empty Box fills the modifier and true is still returned, so no GPU
    // resources are created.
    if (!animate) return Box(modifier).let { true }

    var failed by remember { mutableStateOf(false) }
    // No code here resets failed, so after the first failure every later recomposition returns
    // false and skips the canvas entirely.
    if (failed) return false

    val state = remember { GlMenuBoatState() }
    var trackedLayout by remember { mutableStateOf<MenuPreviewLayout?>(null) }
    // The bitmap is rebuilt only when a new layout is tracked, and stays null until the first
    // report.
    val backdrop = remember(trackedLayout) { trackedLayout?.bitmap() }
    val canvas = remember { MenuBoatCanvas(state) }
    SideEffect {
        state.model = model
        state.background = backdrop
        // Leaving animation also clears dragging, while the other input fields are kept.
        state.input = state.input.copy(animate = animate, dragging = if (animate) state.input.dragging else false)
        // Only show the canvas once both a model and the backdrop are ready.
        canvas.isVisible = animate && model != null && backdrop != null
    }
    LaunchedEffect(canvas) {
        var bound = false
        while (isActive) {
            withFrameNanos { }
            // A hidden, invalid or not-yet-showing canvas is paused each frame rather than
            // rendered.
            if (!canvas.isVisible || !canvas.isValid || !canvas.isShowing) {
                canvas.pause()
                continue
            }
            try {
                // Binding runs at most once, on the first frame the canvas is drawable.
                if (!bound) {
                    if (System.getProperty("os.name").contains("mac", true)) {
                        withContext(Dispatchers.IO, MenuBoatCanvasMacPreparation(canvas))
                        canvas.bindMacDrawingSurface()
                    }
                    bound = true
                }
                canvas.render()
                // A failure flagged by the canvas and a thrown exception both set failed and stop
                // the loop.
                if (canvas.failed) {
                    failed = true
                    break
                }
            } catch (error: Exception) {
                println("Menu GPU unavailable: ${error.message}; using software preview")
                failed = true
                break
            }
        }
    }
    DisposableEffect(canvas) {
        MenuBoatCanvasRelease(canvas)
    }

    Box(
        modifier = modifier.trackMenuPreview { trackedLayout = it },
        contentAlignment = Alignment.TopStart,
    ) {
        SwingPanel(
            factory = { canvas },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.isVisible = animate && model != null && backdrop != null
            },
        )
    }
    return true
}
