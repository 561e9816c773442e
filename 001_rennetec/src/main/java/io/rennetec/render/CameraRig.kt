package io.rennetec.render

/**
 * Mutable camera state carried between rendered frames.
 */
class CameraRig(
    var current: Camera3D,
    var lastRenderTimeSec: Float,
    var lastSimulationTick: Long,
    var lastPlayerRespawnEventId: Int? = null,
)
