/*
 * Picks the renderer. NativeMenuBoatPreview is only attempted when animating with native rendering
 * enabled, and a false result falls through to the software preview.
 */
package io.rennetec.render.gpu

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.rennetec.render.gltf.GltfModel

/**
 * The menu boat on a turntable: the GL preview while it animates and GL works, else the software
 * raster, which also draws the still boat.
 */
@Composable
fun MenuBoatTurntable(model: GltfModel?, modifier: Modifier = Modifier, animate: Boolean = true) {
    if (animate && MenuBoatQuality.nativeRendering && NativeMenuBoatPreview(model, modifier, animate)) return
    MenuBoatTurntablePreview(model, modifier, animate)
}
