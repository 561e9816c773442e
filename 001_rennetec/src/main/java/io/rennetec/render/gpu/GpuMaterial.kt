package io.rennetec.render.gpu

/**
 * How a primitive is shaded. [emissive] glows by [emissiveStrength]; [baseColorTexture] names a
 * texture of the scene assets multiplied with [baseColor].
 */
data class GpuMaterial(
    val id: String,
    val baseColor: PackedColor = PackedColor.White,
    val roughness: Float = 0.5f,
    val metallic: Float = 0f,
    val emissive: PackedColor = PackedColor.Black,
    val emissiveStrength: Float = 0f,
    val blend: GpuBlendMode = GpuBlendMode.Opaque,
    val lit: Boolean = true,
    val cullMode: GpuCullMode = GpuCullMode.Back,
    val depthWrite: Boolean = blend == GpuBlendMode.Opaque,
    val overlay: Boolean = false,
    val wake: Boolean = false,
    val waterShade: Float = 0f,
    val vortex: Boolean = false,
    val baseColorTexture: String? = null,
)
