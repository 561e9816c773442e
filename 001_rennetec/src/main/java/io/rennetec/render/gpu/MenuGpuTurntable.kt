/*
 * Builds a one-boat turntable scene once and produces a per-frame copy of it. The constructor
 * fixes the assets, the camera, two non-shadowing directional lights and a single boat instance.
 * Each frame call replaces only the camera's vertical field of view, derived from menuBoatFocalPx,
 * and the boat's rotation, taken from the shared MenuBoatMotion clock. Callers reach motion
 * directly to pause it.
 */
package io.rennetec.render.gpu

import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.math.Vec3

import kotlin.math.atan

internal class MenuGpuTurntable(model: GltfModel) {
    val motion = MenuBoatMotion()
    /**
     * Uniform 1.31 scale. The same pose serves as both the previous and the current transform.
     */
    private val pose = Transform3D(scale = Vec3(1.31f, 1.31f, 1.31f))
    private val boat = SceneInstance("menu-boat", InstanceKind.Kart, model.model.id, pose, pose, 1f, emptyMap())
    private val base: GpuSceneFrame

    init {
        // The asset key combines the model id with the model's hashCode.
        val assets = GpuSceneAssets("menu-${model.model.id}-${model.hashCode()}", model.meshes, model.materials, mapOf(model.model.id to model.model), model.textures)
        val camera = GpuCamera(Vec3(0f, 58f, 198f), Vec3(0f, 12f, 0f), verticalFovDegrees = 45f, nearPlane = 1f, farPlane = 2000f)
        val environment = SceneEnvironment(PackedColor(0), groundSize = 5000f, skyExtent = 10000f)
        base = GpuSceneFrame(assets, camera, environment, listOf(
            DirectionalLight(Vec3(-0.5f, -0.8f, -0.6f), intensity = 1.5f, castsShadow = false),
            DirectionalLight(Vec3(0.7f, -0.4f, 0.4f), intensity = 0.65f, castsShadow = false),
        ), listOf(boat))
    }

    fun frame(time: Double, aspect: Float, input: MenuPreviewInput): GpuSceneFrame {
        // Fixed 1000-pixel height; for example, an aspect ratio of 1.5 gives a width of 1500.
        val canvasH = 1000
        val canvasW = (canvasH * aspect).toInt().coerceAtLeast(1)
        val (_, zoom) = menuBoatFocalPx(canvasW, canvasH)
        // Vertical FOV in degrees from the focal length: a zoom of 1000 would give 2·atan(0.5) ≈
        // 53.13°.
        val fov = (2.0 * atan(canvasH / (2.0 * zoom)) * 180.0 / Math.PI).toFloat()
        val yaw = motion.yaw(time, input)
        // Yaw is applied negated about the Y axis. The previous and current transforms are equal,
        // so the frame carries no motion between frames.
        val upright = pose.copy(rotation = Vec3(0f, -yaw, 0f))
        return base.copy(
            camera = base.camera.copy(verticalFovDegrees = fov),
            instances = listOf(boat.copy(previousTransform = upright, transform = upright)),
        )
    }
}
