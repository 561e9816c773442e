/*
 * Exposes the platform scene renderer as one shared entry point.
 */
package io.rennetec.render

object RenderBackend {
    val scene: SceneRenderer = PlatformSceneRenderer
}
