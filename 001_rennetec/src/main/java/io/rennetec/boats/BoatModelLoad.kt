/*
 * Turns one boat's GLB bytes into a fitted model. The GLB is read once under the boat's model id.
 * Its embedded images are decoded into a map keyed by image id. Only then is the model resolved
 * against that map and passed to BoatModels.fit. The class is itself a suspending function of a
 * CoroutineScope.
 */
package io.rennetec.boats

import io.rennetec.render.gltf.GltfLoader
import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.gltf.decodeImageAsync
import io.rennetec.render.gpu.TextureData
import kotlinx.coroutines.CoroutineScope

/**
 * Async part of boat model loading: reads one GLB and decodes its embedded textures, so the model
 * resolves against them directly.
 */
internal class BoatModelLoad(
    private val bytes: ByteArray,
    private val boat: Boat,
) : suspend (CoroutineScope) -> GltfModel {
    /**
     * Images that fail to decode are logged and left out of the map, so the model still resolves
     * with the remaining textures instead of failing the whole boat.
     */
    override suspend fun invoke(scope: CoroutineScope): GltfModel {
        val read = GltfLoader.readGlb(bytes, BoatModels.modelId(boat))
        val textures = HashMap<String, TextureData>()
        read.images.forEach { (id, image) ->
            val texture = decodeImageAsync(image.bytes, image.mimeType, id, 1024)
            if (texture != null) textures[id] = texture else println("boats: ${boat.id} texture $id did not decode")
        }
        // Fitting runs only after all textures are decoded, on the resolved model.
        return BoatModels.fit(read.resolve(textures), boat)
    }
}
