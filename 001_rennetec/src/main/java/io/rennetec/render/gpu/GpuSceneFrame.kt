package io.rennetec.render.gpu

import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.VortexSurge
import io.rennetec.render.water.WaterConfig

/** One rendered frame, by value: the assets, the camera, the light and every instance to draw. */
data class GpuSceneFrame(
    val assets: GpuSceneAssets,
    val camera: GpuCamera,
    val environment: SceneEnvironment,
    val lights: List<DirectionalLight>,
    val instances: List<SceneInstance>,
    val simulationTick: Long = 0L,
    val renderTimeSeconds: Float = 0f,
    val water: WaterConfig = WaterConfig(),
    val vortex: VortexConfig = VortexConfig(),
    val vortexReconfig: VortexSurge? = null,
)
