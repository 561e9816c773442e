package io.rennetec.render.gltf

import io.rennetec.render.gpu.GpuMaterial
import io.rennetec.render.gpu.GpuSceneAssets
import io.rennetec.render.gpu.GpuTexture
import io.rennetec.render.gpu.IndexedMesh
import io.rennetec.render.gpu.ModelDefinition

/**
 * A loaded glTF model: its meshes (node transforms baked in), materials and textures, all keyed
 * by ids namespaced with the model id, and the [model] that draws every mesh. A plain class, so
 * two loads of the same file stay distinct.
 */
class GltfModel(
    val meshes: Map<String, IndexedMesh>,
    val materials: Map<String, GpuMaterial>,
    val textures: Map<String, GpuTexture>,
    val model: ModelDefinition,
) {
    /** [assets] with this model's meshes, materials, textures and model added, under [id]. */
    fun mergeInto(assets: GpuSceneAssets, id: String): GpuSceneAssets = GpuSceneAssets(
        id, assets.meshes + meshes, assets.materials + materials, assets.models + (model.id to model), assets.textures + textures,
    )
}
