/*
 * Renders one turntable frame as a suspend function object. It fills the scratch buffers with the
 * hull at the given pose, seals cracks in them, and then wraps the pixels in an ImageBitmap.
 */
package io.rennetec.render.gpu

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

/** Software-rasterizes one preview frame of the hull. */
internal class TurntableFrameRenderer(
    private val hull: MenuHullBake,
    private val buffers: MenuHullScratch,
    private val pose: Float,
    private val width: Int,
    private val height: Int,
) : suspend (CoroutineScope) -> ImageBitmap {
    /**
     * The scratch buffers are overwritten on every call, and the image is built from their final
     * contents.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap {
        // 1.31 is the same hull scale that MenuGpuTurntable puts in its pose.
        rasterizeMenuBoat(hull, buffers, pose, width, height, 1.31f)
        // The crack pass works on the pixel and depth buffers that were just filled, so it must
        // run after rasterizing and before the image is built.
        sealMenuBoatCracks(buffers.pixels, buffers.zbuf, width, height)
        // The same width and height that sized both passes describe the pixel array here.
        return menuBoatArgbImage(width, height, buffers.pixels)
    }
}
