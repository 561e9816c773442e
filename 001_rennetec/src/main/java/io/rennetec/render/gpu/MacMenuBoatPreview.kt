/*
 * Shows a live preview of a glTF model, rendered on one dedicated background thread and drawn into
 * a Canvas, and returns false once rendering has failed so the caller can use another preview.
 * Parameters reach the render code through the shared GlMenuBoatState, which is updated after each
 * composition. Frames start only after the box has reported its layout and the model and
 * background are present. The drag gesture handler also receives that same state.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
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
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import io.rennetec.render.gl.GlMenuBoatState
import io.rennetec.render.gl.MenuPreviewLayout
import io.rennetec.render.gl.trackMenuPreview
import io.rennetec.render.gltf.GltfModel
import io.rennetec.ui.components.MenuNavy
import io.rennetec.ui.hud.HudBitmap

import java.util.concurrent.Executors

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun MacMenuBoatPreview(
    model: GltfModel?,
    modifier: Modifier,
    animate: Boolean
): Boolean {
    var failed by remember { mutableStateOf(false) }
    // Once failed is set, every later composition returns here before building anything else.
    if (failed) return false

    val previewState = remember { GlMenuBoatState() }
    var layout by remember { mutableStateOf<MenuPreviewLayout?>(null) }
    val background = remember(layout) { layout?.bitmap() }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // With a single thread, every render call runs on the same thread.
    val executor = remember {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "menu-gpu").apply { isDaemon = true }
        }
    }
    val renderDispatcher = remember { executor.asCoroutineDispatcher() }
    val renderer = remember { MacMenuFramebuffer() }

    // Runs after each successful composition and copies the current arguments into previewState
    // for the render task; copy keeps the other input fields.
    SideEffect {
        previewState.model = model
        previewState.background = background
        previewState.input = previewState.input.copy(animate = animate)
    }
    LaunchedEffect(model, layout, animate) {
        // Waits until trackMenuPreview has reported a layout; until then no rendering starts.
        val measured = layout ?: return@LaunchedEffect
        if (model == null || background == null) return@LaunchedEffect
        // Render at most 1200px along either axis.
        val renderScale = min(1f, min(1200f / measured.width, 1200f / measured.height))
        // For example, a 2400x1000 layout gives scale min(1, 0.5, 1.2) = 0.5, so the frame is
        // 1200x500; layouts already within 1200 keep scale 1.
        val width = (measured.width * renderScale).roundToInt().coerceAtLeast(1)
        val height = (measured.height * renderScale).roundToInt().coerceAtLeast(1)
        try {
            withContext(renderDispatcher, MacMenuFramebufferPause(renderer))
            do {
                // The frame time in nanoseconds becomes seconds, so the render receives a clock
                // tied to display frames.
                val clock = withFrameNanos { it / 1_000_000_000.0 }
                // The do-while renders one frame even when animate is false, then repeats once per
                // frame while animating.
                image = withContext(
                    renderDispatcher,
                    MacMenuFrameRender(renderer, previewState, width, height, clock)
                )
            } while (isActive && animate)
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling or restarting the effect is not counted as a GPU
            // failure.
            throw cancelled
        } catch (t: Exception) {
            println("Mac menu GPU unavailable: ${t.message}; using software preview")
            failed = true
        }
    }
    // Keyed on the remembered renderer, so this runs once, when the preview leaves the
    // composition.
    DisposableEffect(renderer) {
        MacMenuFramebufferShutdown(executor, renderer, renderDispatcher)
    }

    Box(
        modifier = modifier
            .trackMenuPreview { layout = it }
            .pointerInput(previewState) { awaitEachGesture(MacMenuBoatDragGesture(previewState)) },
        contentAlignment = Alignment.Center
    ) {
        val rendered = image
        // The spinner shows until the first frame arrives.
        if (rendered == null) CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = MenuNavy
        ) else Canvas(Modifier.matchParentSize()) {
            // Draw the frame flipped vertically.
            withTransform({ scale(1f, -1f, pivot = center) }) {
                // The frame is stretched to the canvas size, truncated to whole pixels.
                drawImage(
                    rendered,
                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    filterQuality = FilterQuality.Low
                )
            }
        }
    }
    // True tells the caller the GPU preview is in use.
    return true
}
