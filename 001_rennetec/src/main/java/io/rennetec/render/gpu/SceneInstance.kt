package io.rennetec.render.gpu

/**
 * One placed model: drawn at the blend of [previousTransform] and [transform] by [alpha]. A model
 * part with a material slot takes the slot's entry in [materialOverrides]. [opacity] multiplies
 * the material's alpha, [appearPhase] is an effect's phase 0..1 and [hitFlash] 0..1 whitens it.
 */
data class SceneInstance(
    val id: String,
    val kind: InstanceKind,
    val modelId: String,
    val previousTransform: Transform3D,
    val transform: Transform3D,
    val alpha: Float,
    val materialOverrides: Map<String, String>,
    val opacity: Float = 1f,
    val appearPhase: Float = 1f,
    val hitFlash: Float = 0f,
)
