package io.rennetec.render.gl

import io.rennetec.game.GameSnapshot
import io.rennetec.render.gpu.GpuSceneFrame
import io.rennetec.render.gpu.SplitPane

/**
 * What the GL host draws next: the single-view [frame] built from [snapshot], or, in split
 * screen, one [panes] entry per seat (plus an overview pane for three seats).
 */
class GlFrameState(
    val frame: GpuSceneFrame,
    val snapshot: GameSnapshot,
    val panes: List<SplitPane> = emptyList(),
) {
    /** The seats sharing the screen; the overview pane is no player's. */
    val players: Int get() = panes.count { !it.overview }
}
