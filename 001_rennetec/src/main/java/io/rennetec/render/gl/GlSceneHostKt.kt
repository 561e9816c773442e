@file:JvmName("GlSceneHostKt")

package io.rennetec.render.gl

import io.rennetec.game.GameSnapshot
import io.rennetec.render.gpu.GpuSceneFactory
import io.rennetec.render.gpu.createSplitPanes
import kotlin.math.abs

// Gutter RGB the split-screen pass clears to before drawing the panes.
internal const val SPLIT_GUTTER_RED = 0.04f
/**
 * Dark blue-grey, opaque when cleared with alpha 1.
 */
internal const val SPLIT_GUTTER_GREEN = 0.06f
internal const val SPLIT_GUTTER_BLUE = 0.11f

/**
 * Builds the [GlFrameState] for [snapshot]: split panes when two or more
 * viewers share the screen, otherwise a single frame.
 */
fun GpuSceneFactory.glFrameState(snapshot: GameSnapshot, splitViewers: List<Int>): GlFrameState =
    if (splitViewers.size >= 2) {
        // The first pane's frame stands as the state's main frame; panes is non-empty because
        // there are two or more viewers.
        val panes = createSplitPanes(snapshot, splitViewers)
        GlFrameState(panes.first().frame, snapshot, panes)
    } else {
        // A single viewer or none both give one unsplit frame.
        GlFrameState(createFrame(snapshot, null), snapshot)
    }

/**
 * A 12% dead zone + response curve: inside the zone the axis is exactly 0,
 * past it the magnitude ramps linearly to ±1.
 */
internal fun touchAxis(value: Float): Float {
    // Example: 0.12 or less gives 0; 0.56 gives (0.56 - 0.12) / 0.88 = 0.5; -2 is capped to -1.
    val deadZone = 0.12f
    val magnitude = abs(value).coerceAtMost(1f)
    if (magnitude <= deadZone) return 0f
    val scaled = (magnitude - deadZone) / (1f - deadZone)
    return if (value < 0f) -scaled else scaled
}
