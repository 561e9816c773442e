package io.rennetec.render.gl

import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.gpu.MenuPreviewInput
import io.rennetec.ui.hud.HudBitmap

/**
 * Inputs the host reads each frame; `@Volatile` because they may be written
 * and read from different threads.
 */
internal class GlMenuBoatState {
    /**
     * Each field is volatile on its own; reading model and background together is not atomic, so a
     * frame may see a new model with an old background.
     */
    @Volatile
    var model: GltfModel? = null

    @Volatile
    var background: HudBitmap? = null

    @Volatile
    var input: MenuPreviewInput = MenuPreviewInput()
}
