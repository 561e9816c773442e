/*
 * Parses a binary glTF container in two stages, so that image decoding can run separately. readGlb
 * splits the file into its JSON and binary chunks and a Reader walks the default scene;
 * GlbRead.resolve then joins whichever images decoded. Reader bakes each node's world matrix into
 * a copy of its mesh's vertices, converts colour factors to packed sRGB and keeps images as raw
 * bytes. Every id is prefixed with the model id, and texture ids are built exactly like image
 * keys, which is how resolve matches them.
 */
package io.rennetec.render.gltf

import io.rennetec.render.gpu.Bounds3
import io.rennetec.render.gpu.GpuBlendMode
import io.rennetec.render.gpu.GpuCullMode
import io.rennetec.render.gpu.GpuMaterial
import io.rennetec.render.gpu.IndexedMesh
import io.rennetec.render.gpu.MeshPrimitive
import io.rennetec.render.gpu.ModelDefinition
import io.rennetec.render.gpu.ModelPart
import io.rennetec.render.gpu.PackedColor
import io.rennetec.render.gpu.TextureData
import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** An image embedded in a GLB, still encoded. */
class GlbImage(val bytes: ByteArray, val mimeType: String)

/**
 * A parsed GLB whose [images] still have to be decoded; [resolve] turns it into the model once
 * they are, leaving out texture references to images that did not decode.
 */
class GlbRead internal constructor(
    val images: Map<String, GlbImage>,
    private val meshes: Map<String, IndexedMesh>,
    private val materials: Map<String, GpuMaterial>,
    private val modelId: String,
) {
    /**
     * A material keeps its texture only if that id decoded, and textures whose keys are not this
     * file's images are dropped. Each mesh becomes one part, in loading order.
     */
    fun resolve(textures: Map<String, TextureData>): GltfModel = GltfModel(
        meshes,
        materials.mapValues { (_, m) -> if (m.baseColorTexture in textures) m else m.copy(baseColorTexture = null) },
        textures.filterKeys { it in images },
        ModelDefinition(modelId, meshes.keys.map { ModelPart(it) }),
    )
}

/**
 * Reads binary glTF 2.0 (GLB): triangle primitives with float POSITION, NORMAL and TEXCOORD_0 and
 * integer indices, metallic-roughness materials and embedded images. Every mesh a node of the
 * default scene draws becomes one [IndexedMesh] with that node's world transform baked into its
 * vertices.
 */
object GltfLoader {
    private const val MAGIC = 0x46546C67 // "glTF"
    /**
     * Chunk type tags, compared with the second word of each chunk header; chunks of other types
     * are skipped.
     */
    private const val CHUNK_JSON = 0x4E4F534A
    private const val CHUNK_BIN = 0x004E4942

    fun readGlb(bytes: ByteArray, modelId: String): GlbRead {
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Twenty bytes is the 12-byte header plus one 8-byte chunk header.
        require(bytes.size >= 20 && data.getInt(0) == MAGIC) { "$modelId: not a GLB file" }
        require(data.getInt(4) == 2) { "$modelId: glTF version ${data.getInt(4)} is not 2" }
        var json: JsonObject? = null
        var bin: ByteBuffer? = null
        var at = 12
        // The loop stops at the declared total length or at the array end, whichever is smaller.
        // Each step skips the 8-byte chunk header plus its payload.
        while (at + 8 <= minOf(bytes.size, data.getInt(8))) {
            val length = data.getInt(at)
            // slice starts positions at the payload and defaults to big-endian, so the byte order
            // has to be set again.
            val chunk = ByteBuffer.wrap(bytes, at + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN)
            when (data.getInt(at + 4)) {
                CHUNK_JSON -> json = Json.parseToJsonElement(Charsets.UTF_8.decode(chunk).toString()).jsonObject
                CHUNK_BIN -> bin = chunk
            }
            at += 8 + length
        }
        // A missing binary chunk only fails once an accessor view or an image is read.
        return Reader(json ?: error("$modelId: GLB has no JSON chunk"), bin, modelId).read()
    }

    /** Reads a GLB and decodes its images in one go. */
    fun loadGlb(bytes: ByteArray, assetId: String): GltfModel {
        val read = readGlb(bytes, assetId)
        // Int.MAX_VALUE disables downscaling. Images that fail to decode are left out, and resolve
        // strips references to them.
        val textures = read.images.mapNotNull { (id, image) -> decodeImage(image.bytes, id, Int.MAX_VALUE)?.let { id to it } }
        return read.resolve(textures.toMap())
    }

    /**
     * One Reader serves one read call: meshes accumulates, so a second call would store every mesh
     * again under new ids.
     */
    private class Reader(private val gltf: JsonObject, private val bin: ByteBuffer?, private val modelId: String) {
        private fun list(name: String): List<JsonObject> = gltf[name]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        private fun JsonObject.int(name: String): Int? = get(name)?.jsonPrimitive?.int
        private fun JsonObject.floats(name: String): List<Float>? = get(name)?.jsonArray?.map { it.jsonPrimitive.float }

        private val accessors = list("accessors")
        private val views = list("bufferViews")
        private val meshes = LinkedHashMap<String, IndexedMesh>()

        fun read(): GlbRead {
            val scene = list("scenes").getOrNull(gltf["scene"]?.jsonPrimitive?.int ?: 0)
            // The top-level scene index defaults to 0. When that scene is absent, every node index
            // is taken as a root.
            val roots = scene?.get("nodes")?.jsonArray?.map { it.jsonPrimitive.int } ?: list("nodes").indices.toList()
            // The walk starts from the identity matrix: entries 0, 5, 10 and 15, the ones with
            // index % 5 == 0, form the diagonal.
            for (root in roots) visit(root, Mat4(FloatArray(16) { if (it % 5 == 0) 1f else 0f }))
            return GlbRead(images(), meshes, materials(), modelId)
        }

        /**
         * A mesh reached through several nodes is baked once per node, each time under its own id.
         */
        private fun visit(index: Int, parent: Mat4) {
            val node = list("nodes")[index]
            val world = parent.multiply(local(node))
            node.int("mesh")?.let { addMesh(it, world) }
            node["children"]?.jsonArray?.forEach { visit(it.jsonPrimitive.int, world) }
        }

        /** A node's matrix, or its translation · rotation (quaternion x, y, z, w) · scale. */
        private fun local(node: JsonObject): Mat4 {
            // A matrix array overrides translation, rotation and scale and is used as is.
            node.floats("matrix")?.let { return Mat4(it.toFloatArray()) }
            val (tx, ty, tz) = node.floats("translation") ?: listOf(0f, 0f, 0f)
            val (x, y, z, w) = node.floats("rotation") ?: listOf(0f, 0f, 0f, 1f)
            val (sx, sy, sz) = node.floats("scale") ?: listOf(1f, 1f, 1f)
            // Entries run column by column, the way glTF stores a node matrix. Each of the first
            // three groups is a rotated axis times its scale, and the last group is the
            // translation; the quaternion (0, 0, 0, 1) leaves the unit diagonal.
            return Mat4(floatArrayOf(
                (1 - 2 * (y * y + z * z)) * sx, 2 * (x * y + z * w) * sx, 2 * (x * z - y * w) * sx, 0f,
                2 * (x * y - z * w) * sy, (1 - 2 * (x * x + z * z)) * sy, 2 * (y * z + x * w) * sy, 0f,
                2 * (x * z + y * w) * sz, 2 * (y * z - x * w) * sz, (1 - 2 * (x * x + y * y)) * sz, 0f,
                tx, ty, tz, 1f,
            ))
        }

        /**
         * All triangle primitives share one vertex list, and each one offsets its indices by the
         * vertices already collected. A mesh with no such primitives is not stored.
         */
        private fun addMesh(meshIndex: Int, world: Mat4) {
            val positions = ArrayList<Vec3>()
            val normals = ArrayList<Vec3>()
            val uvs = ArrayList<Vec2f>()
            val indices = ArrayList<Int>()
            val primitives = ArrayList<MeshPrimitive>()
            // Normals take the cofactor of the upper 3×3 (the inverse transpose up to scale); a
            // mirroring transform also flips the triangle winding.
            fun m(r: Int, c: Int) = world[r, c]
            val det = m(0, 0) * (m(1, 1) * m(2, 2) - m(1, 2) * m(2, 1)) -
                m(0, 1) * (m(1, 0) * m(2, 2) - m(1, 2) * m(2, 0)) + m(0, 2) * (m(1, 0) * m(2, 1) - m(1, 1) * m(2, 0))
            // The cofactor matrix equals det times the inverse transpose, so applying det's sign
            // keeps normals pointing outward after a mirror. Normalising afterwards drops the
            // |det| factor.
            fun cof(r: Int, c: Int) = (m((r + 1) % 3, (c + 1) % 3) * m((r + 2) % 3, (c + 2) % 3) -
                m((r + 1) % 3, (c + 2) % 3) * m((r + 2) % 3, (c + 1) % 3)) * if (det < 0f) -1f else 1f
            for (primitive in list("meshes")[meshIndex]["primitives"]?.jsonArray.orEmpty().map { it.jsonObject }) {
                // Only mode 4, which is also the default, is read.
                if ((primitive.int("mode") ?: 4) != 4) continue
                val attributes = primitive["attributes"]?.jsonObject ?: continue
                val position = attributes["POSITION"]?.jsonPrimitive?.int ?: continue
                val first = positions.size
                val points = floats(position, 3)
                points.chunked(3).forEach { (x, y, z) -> world.transform(Vec3(x, y, z)).let { positions += Vec3(it[0], it[1], it[2]) } }
                val count = positions.size - first
                // An absent NORMAL or TEXCOORD_0 fills in Vec3.UP or (0, 0) for each vertex, so
                // both lists stay as long as positions.
                attributes["NORMAL"]?.jsonPrimitive?.int?.let { floats(it, 3) }?.chunked(3)?.forEach { (x, y, z) ->
                    normals += Vec3(cof(0, 0) * x + cof(0, 1) * y + cof(0, 2) * z, cof(1, 0) * x + cof(1, 1) * y + cof(1, 2) * z,
                        cof(2, 0) * x + cof(2, 1) * y + cof(2, 2) * z).normalized()
                } ?: repeat(count) { normals += Vec3.UP }
                attributes["TEXCOORD_0"]?.jsonPrimitive?.int?.let { floats(it, 2) }?.chunked(2)?.forEach { (u, v) -> uvs += Vec2f(u, v) }
                    ?: repeat(count) { uvs += Vec2f(0f, 0f) }
                // Unindexed primitives use vertices 0 until count, three to a triangle.
                val local = primitive.int("indices")?.let(::ints) ?: List(count) { it }
                val firstIndex = indices.size
                // A trailing group of fewer than three indices is dropped. When det is below zero,
                // local indices (0, 1, 2) with first 10 become 10, 12, 11.
                local.chunked(3).filter { it.size == 3 }.forEach { (a, b, c) ->
                    indices += if (det < 0f) listOf(first + a, first + c, first + b) else listOf(first + a, first + b, first + c)
                }
                // An absent material index maps to the default material id.
                primitives += MeshPrimitive(firstIndex, indices.size - firstIndex, materialId(primitive.int("material")))
            }
            if (positions.isEmpty()) return
            // Ids count the meshes already stored, starting at modelId/mesh0, whatever the glTF
            // mesh index is.
            val id = "$modelId/mesh${meshes.size}"
            meshes[id] = IndexedMesh(id, positions, normals, uvs, indices, primitives, Bounds3(
                Vec3(positions.minOf { it.x }, positions.minOf { it.y }, positions.minOf { it.z }),
                Vec3(positions.maxOf { it.x }, positions.maxOf { it.y }, positions.maxOf { it.z }),
            ))
        }

        private fun materialId(index: Int?) = "$modelId/material${index ?: "-default"}"

        private fun materials(): Map<String, GpuMaterial> {
            val textures = list("textures")
            val out = LinkedHashMap<String, GpuMaterial>()
            list("materials").forEachIndexed { i, material ->
                val pbr = material["pbrMetallicRoughness"]?.jsonObject ?: JsonObject(emptyMap())
                val (r, g, b, a) = pbr.floats("baseColorFactor") ?: listOf(1f, 1f, 1f, 1f)
                val emissive = material.floats("emissiveFactor") ?: listOf(0f, 0f, 0f)
                // The texture index leads through the textures array to an image source; a bad
                // index or a missing source means no texture.
                val image = pbr["baseColorTexture"]?.jsonObject?.int("index")?.let { textures.getOrNull(it)?.int("source") }
                val blend = if (material["alphaMode"]?.jsonPrimitive?.content == "BLEND") GpuBlendMode.Alpha else GpuBlendMode.Opaque
                // Unset roughness and metallic read as 1. Emissive strength is 1 only when some
                // emissive factor is above zero, and doubleSided true disables culling.
                out[materialId(i)] = GpuMaterial(
                    id = materialId(i),
                    baseColor = packed(r, g, b, a),
                    roughness = pbr["roughnessFactor"]?.jsonPrimitive?.float ?: 1f,
                    metallic = pbr["metallicFactor"]?.jsonPrimitive?.float ?: 1f,
                    emissive = packed(emissive[0], emissive[1], emissive[2], 1f),
                    emissiveStrength = if (emissive.any { it > 0f }) 1f else 0f,
                    blend = blend,
                    cullMode = if (material["doubleSided"]?.jsonPrimitive?.content == "true") GpuCullMode.None else GpuCullMode.Back,
                    baseColorTexture = image?.let { "$modelId/image$it" },
                )
            }
            out[materialId(null)] = GpuMaterial(materialId(null))
            return out
        }

        /** glTF colour factors are linear; packed colours are sRGB. */
        private fun packed(r: Float, g: Float, b: Float, a: Float): PackedColor {
            fun srgb(c: Float): Int {
                val v = c.coerceIn(0f, 1f)
                // The value is clamped, then passed through the sRGB curve and rounded: linear 0.5
                // gives 0.7354 × 255 + 0.5, so 188.
                return ((if (v <= 0.0031308f) v * 12.92f else 1.055f * v.pow(1f / 2.4f) - 0.055f) * 255f + 0.5f).toInt()
            }
            // Alpha stays linear in the top byte, followed by red, green and blue.
            return PackedColor(((a.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (srgb(r) shl 16) or (srgb(g) shl 8) or srgb(b))
        }

        /**
         * Images without a bufferView are skipped. Keys use each image's position in the images
         * array, matching the ids built in materials, and a missing mimeType reads as PNG.
         */
        private fun images(): Map<String, GlbImage> = list("images").withIndex().mapNotNull { (i, image) ->
            val view = image.int("bufferView") ?: return@mapNotNull null
            "$modelId/image$i" to GlbImage(bytes(view, 0, -1), image["mimeType"]?.jsonPrimitive?.content ?: "image/png")
        }.toMap()

        /** [length] bytes at [offset] into buffer view [view]; -1 for the whole view. */
        private fun bytes(view: Int, offset: Int, length: Int): ByteArray {
            val v = views[view]
            val buffer = bin ?: error("$modelId: GLB has no binary chunk")
            val start = (v.int("byteOffset") ?: 0) + offset
            // offset is relative to the view, and the view is relative to the binary chunk. The
            // absolute get leaves the shared buffer's position untouched.
            return ByteArray(if (length < 0) v.int("byteLength")!! else length).also { buffer.get(start, it) }
        }

        private fun floats(accessor: Int, components: Int): List<Float> {
            val a = accessors[accessor]
            require(a.int("componentType") == 5126) { "$modelId: accessor $accessor is not float" }
            val count = a.int("count")!!
            val view = a.int("bufferView") ?: return List(count * components) { 0f }
            val stride = views[view].int("byteStride") ?: (4 * components)
            // Reads exactly to the end of the last element, and an unset stride means tightly
            // packed data. For example, count 3 with stride 32 and three components reads 2 × 32 +
            // 12 = 76 bytes.
            val data = ByteBuffer.wrap(bytes(view, a.int("byteOffset") ?: 0, (count - 1) * stride + 4 * components)).order(ByteOrder.LITTLE_ENDIAN)
            // Flat index it is element it / components and component it % components: with 3
            // components, index 7 reads offset 2 × stride + 4.
            return List(count * components) { data.getFloat(it / components * stride + it % components * 4) }
        }

        private fun ints(accessor: Int): List<Int> {
            val a = accessors[accessor]
            val size = when (a.int("componentType")) { 5121 -> 1; 5123 -> 2; 5125 -> 4; else -> error("$modelId: bad index type") }
            val count = a.int("count")!!
            val data = ByteBuffer.wrap(bytes(a.int("bufferView")!!, a.int("byteOffset") ?: 0, count * size)).order(ByteOrder.LITTLE_ENDIAN)
            return List(count) {
                // Index widths are 1, 2 or 4 bytes. The narrow ones are masked so they read as
                // unsigned, while four-byte values stay signed Int.
                when (size) { 1 -> data.get(it).toInt() and 0xFF; 2 -> data.getShort(it * 2).toInt() and 0xFFFF; else -> data.getInt(it * 4) }
            }
        }
    }
}
