package io.rennetec.render.gpu

import io.rennetec.game.GameSnapshot

/**
 * One pane of a split-screen game: the frame to draw and the snapshot its
 * camera should follow from.
 */
class SplitPane(
    val frame: GpuSceneFrame,
    val snapshot: GameSnapshot,
    val overview: Boolean = false,
)
