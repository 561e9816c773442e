package io.rennetec.render

/**
 * A platform-backed scene renderer.
 *
 * The desktop implementation uses LWJGL/OpenGL.
 */
expect object PlatformSceneRenderer : SceneRenderer

/**
 * Single access point, so common code never names the platform type.
 */
object RenderBackend {
    val scene: SceneRenderer = PlatformSceneRenderer
}
