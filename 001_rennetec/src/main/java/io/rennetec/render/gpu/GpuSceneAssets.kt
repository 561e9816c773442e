package io.rennetec.render.gpu

/** Everything a frame draws from, keyed by id; [id] changes whenever any of it changes. */
data class GpuSceneAssets(
    val id: String,
    val meshes: Map<String, IndexedMesh>,
    val materials: Map<String, GpuMaterial>,
    val models: Map<String, ModelDefinition>,
    val textures: Map<String, GpuTexture> = emptyMap(),
)
