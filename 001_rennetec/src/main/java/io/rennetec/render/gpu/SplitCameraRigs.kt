package io.rennetec.render.gpu

/**
 * Camera rigs for the per-player panes.
 *
 * Keys are pane indices, not variant ids, so two players on the same variant
 * do not share a follower.
 */
class SplitCameraRigs {
    private val rigs = ArrayList<ChaseCameraRig>()

    /** The frame to actually draw the given pane from. */
    fun resolve(index: Int, pane: SplitPane): GpuSceneFrame {
        // Overview panes keep the camera their frame was built with and never consume a rig.
        if (pane.overview) return pane.frame
        // Rigs are created lazily up to this index, so a pane index seen for the first time gets a
        // fresh follower and earlier indices keep theirs.
        while (rigs.size <= index) rigs += ChaseCameraRig()
        val camera = rigs[index].resolve(pane.frame, pane.snapshot)
        return pane.frame.copy(camera = camera)
    }
}
