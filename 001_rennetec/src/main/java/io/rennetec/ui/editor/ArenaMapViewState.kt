package io.rennetec.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import io.rennetec.game.GameConstants
import io.rennetec.game.Vector2
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Pan/zoom state of the 2D map viewport. */
class ArenaMapViewState {
    /** 1.0 = fit-to-viewport; up to [MAX_ZOOM]. */
    var zoom by mutableStateOf(MIN_ZOOM)
        private set

    /** Pan in screen px; clamped by [clampPan] when zooming or panning. */
    var panX by mutableStateOf(0f)
        private set
    var panY by mutableStateOf(0f)
        private set

    var canvasSize by mutableStateOf(Size.Zero)
        internal set

    /**
     * The zoom is compared to 1 rather than MIN_ZOOM, which is also 1.
     */
    val isDefault: Boolean get() = zoom == 1f && panX == 0f && panY == 0f

    fun zoomBy(factor: Float) {
        // The zoom is clamped before the pan, because the pan bounds depend on the new scale.
        zoom = (zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        clampPan()
    }

    fun panBy(dx: Float, dy: Float) {
        panX += dx
        panY += dy
        clampPan()
    }

    fun fit() {
        // No clampPan is needed here, since zero pan is always within the bounds.
        zoom = MIN_ZOOM; panX = 0f; panY = 0f
    }

    /** Centre of the visible arena in world px; the arena centre while the canvas has no size yet. */
    fun visibleCenter(): Vector2 {
        val size = canvasSize
        // This is half of the 5760 x 3840 world used in clampPan.
        if (size.width <= 0f || size.height <= 0f) return Vector2(2880f, 1920f)
        val cam = projectionFor(size, this)
        return cam.toWorld(Offset(size.width * 0.5f, size.height * 0.5f))
    }

    /** Keeps at least [PAN_MARGIN] px of world map content inside the viewport so the
     * user can never pan the arena off-screen. */
    private fun clampPan() {
        val size = canvasSize
        // With no canvas size yet the bounds are unknown, so the pan is left as it is until
        // layout.
        if (size.width <= 0f || size.height <= 0f) return
        val scale = fitScale(size) * zoom
        // Half the travel allowed each way: half of the scaled map plus half the canvas, less the
        // margin. With scale 0.2 on an 1152-wide canvas: (5760*0.2 + 1152)/2 - 80 = 1072 px.
        val halfW = ((GameConstants.ARENA_WIDTH * scale + size.width) * 0.5f - PAN_MARGIN).coerceAtLeast(0f)
        val halfH = ((GameConstants.ARENA_HEIGHT * scale + size.height) * 0.5f - PAN_MARGIN).coerceAtLeast(0f)
        panX = panX.coerceIn(-halfW, halfW)
        panY = panY.coerceIn(-halfH, halfH)
    }

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 8f
        const val ZOOM_STEP = 1.25f
        private const val PAN_MARGIN = 80f
    }
}
