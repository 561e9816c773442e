/*
 * Each frame `render` pushes a scene description through several stages. It first checks the asset
 * set, then clears the target area and builds one view-projection matrix. It then asks
 * `collectDraws` for the parts that survive frustum culling and sets the frame-wide uniforms.
 * Finally it runs the passes, and each one calls `draw` to set the per-material GL state. The
 * `meshes` and `textures` caches belong to the asset set named by `assetsId`: `meshFor` and
 * `textureFor` fill them lazily, and `releaseAssets` deletes them when that id changes or on
 * `dispose`. All calls need the GL context current, and instances come only from `create`, which
 * returns null if the program fails to link.
 */
package io.rennetec.render.gl

import io.rennetec.net.lerpAngle
import io.rennetec.render.ViewportRect
import io.rennetec.render.gpu.GpuBlendMode
import io.rennetec.render.gpu.GpuCullMode
import io.rennetec.render.gpu.GpuMaterial
import io.rennetec.render.gpu.GpuSceneAssets
import io.rennetec.render.gpu.GpuSceneFrame
import io.rennetec.render.gpu.IndexedMesh
import io.rennetec.render.gpu.SceneInstance
import io.rennetec.render.gpu.Transform3D
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 8 floats × 4 bytes = 32 bytes per vertex.
 */
private const val VERTEX_STRIDE_BYTES = FLOATS_PER_VERTEX * Float.SIZE_BYTES

/**
 * Shadow map edge length in texels, giving a 2048×2048 texture.
 */
private const val SHADOW_MAP_SIZE = 2048

/**
 * Six planes, one inside/outside pair for each clip axis (x, y, z), built by `frustumPlanes`.
 */
private const val FRUSTUM_PLANES = 6

// Texture units.
private const val UNIT_SHADOW = 0

/**
 * `render` points `uAlbedo` at this unit, and `draw` and `textureFor` both bind on `GL_TEXTURE1`,
 * so all three must agree.
 */
private const val UNIT_ALBEDO = 1

private const val SHADOW_HALF_EXTENT = 1_250f

private const val SHADOW_LIGHT_DISTANCE = 2_400f

/**
 * Scales the hit-flash mix toward white for textured materials: a full flash of 1 becomes a mix of
 * 0.9.
 */
@Suppress("MagicNumber")
private const val TEXTURED_FLASH_GLOW = 0.9f

/**
 * Draws a [GpuSceneFrame] with OpenGL: the frame's meshes and textures are uploaded on first use
 * and kept until the assets' id changes; every instance's model parts are drawn with the material
 * their slot resolves to, lit by the frame's ambient and directional lights and fogged, in four
 * passes: opaque, alpha blended (back to front), additive, then overlays.
 */
class GlSceneBackend private constructor(
    private val gl: GlApi,
    private val program: Int,
) {
    /**
     * One recorded draw. `model` is the part's world matrix. `distance` runs from the eye to the
     * centre of the part's world bounding sphere and drives the back-to-front sorts. `instance`
     * supplies the per-instance opacity, flash and `appearPhase`.
     */
    private class Draw(
        val model: FloatArray,
        val mesh: GlMesh,
        val primitive: GlPrimitive,
        val material: GpuMaterial,
        val instance: SceneInstance,
        val distance: Float,
    )

    /**
     * Id of the asset set whose GL objects are held in `meshes` and `textures`. It is null after a
     * release, so the next `syncAssets` compares against nothing held.
     */
    private var assetsId: String? = null
    /**
     * Mesh id to uploaded vertex array and buffers, filled on first use by `meshFor`.
     */
    private val meshes = HashMap<String, GlMesh>()
    /**
     * Texture id to GL texture name, filled by `textureFor` while draws are collected, so `draw`
     * only has to look textures up.
     */
    private val textures = HashMap<String, Int>()

    /**
     * Locations are queried once at construction. A name the linker dropped yields -1, and GL
     * ignores uniform uploads to location -1.
     */
    private val uModel = gl.uniformLocation(program, "uModel")
    private val uViewProjection = gl.uniformLocation(program, "uViewProjection")
    private val uBaseColor = gl.uniformLocation(program, "uBaseColor")
    private val uEmissive = gl.uniformLocation(program, "uEmissive")
    private val uSurface = gl.uniformLocation(program, "uSurface")
    private val uLit = gl.uniformLocation(program, "uLit")
    private val uWater = gl.uniformLocation(program, "uWater")
    private val uTextured = gl.uniformLocation(program, "uTextured")
    private val uAlbedo = gl.uniformLocation(program, "uAlbedo")
    private val uEye = gl.uniformLocation(program, "uEye")
    private val uAmbient = gl.uniformLocation(program, "uAmbient")
    private val uLightCount = gl.uniformLocation(program, "uLightCount")
    /**
     * One location per array element, up to `MAX_LIGHTS`, matching the shader's array size.
     */
    private val uLightDirection = IntArray(GlShaders.MAX_LIGHTS) { gl.uniformLocation(program, "uLightDirection[$it]") }
    private val uLightColor = IntArray(GlShaders.MAX_LIGHTS) { gl.uniformLocation(program, "uLightColor[$it]") }
    private val uFog = gl.uniformLocation(program, "uFog")
    private val uFogColor = gl.uniformLocation(program, "uFogColor")
    private val uShallow = gl.uniformLocation(program, "uShallow")
    private val uDeep = gl.uniformLocation(program, "uDeep")
    private val uRipple = gl.uniformLocation(program, "uRipple")

    /**
     * Draws [frame] into [targetFramebuffer] (0 = the default one), over the whole
     * [widthPixels] × [heightPixels] target or only [viewport] (in GL's lower-left origin).
     * The area is cleared to the environment's clear colour, then [background] runs, then the
     * scene is drawn over it.
     */
    fun render(
        frame: GpuSceneFrame,
        widthPixels: Int,
        heightPixels: Int,
        targetFramebuffer: Int = 0,
        viewport: ViewportRect? = null,
        background: (() -> Unit)? = null,
    ) {
        // With no viewport the whole target is used. Each size is clamped to at least 1, so a
        // zero-sized window still gives a valid viewport.
        val area = viewport ?: ViewportRect(0, 0, widthPixels.coerceAtLeast(1), heightPixels.coerceAtLeast(1))
        // Runs before anything is collected, so meshes of a previous asset set are deleted before
        // `collectDraws` uploads the new ones.
        syncAssets(frame.assets)
        gl.bindFramebuffer(targetFramebuffer)
        gl.viewport(area.x, area.y, area.width, area.height)
        // The scissor keeps a pane's clear inside its own viewport.
        gl.enable(GL_SCISSOR_TEST)
        gl.scissor(area.x, area.y, area.width, area.height)
        val clear = frame.environment.clearColor
        gl.clearColor(clear.red, clear.green, clear.blue, clear.alpha)
        // `glClear` honours the depth write mask, and the last draw of a previous frame may have
        // turned writes off. Without this the depth buffer would stay uncleared.
        gl.depthMask(true)
        gl.clear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        gl.disable(GL_SCISSOR_TEST)
        // The background runs before the program, uniforms and depth test are set. Whatever state
        // it changes there is set again for the scene.
        background?.invoke()

        val camera = frame.camera
        // For example 1280 × 720 gives 1.78. The height is clamped to 1, and the next line floors
        // the aspect at 0.1.
        val aspect = area.width.toFloat() / area.height.coerceAtLeast(1)
        val viewProjection = Mat4.perspective(camera.verticalFovDegrees, aspect.coerceAtLeast(0.1f), camera.nearPlane, camera.farPlane)
            .multiply(Mat4.lookAt(camera.eye, camera.target, camera.up))
        // The planes come from the combined matrix, so culling works in world space against the
        // parts' world bounding spheres.
        val planes = frustumPlanes(viewProjection)
        val draws = collectDraws(frame, camera.eye, planes)

        gl.useProgram(program)
        gl.uniformMatrix4(uViewProjection, viewProjection.values)
        gl.uniform3(uEye, camera.eye.x, camera.eye.y, camera.eye.z)
        val environment = frame.environment
        gl.uniform3(
            uAmbient,
            environment.ambientColor.red * environment.ambientIntensity,
            environment.ambientColor.green * environment.ambientIntensity,
            environment.ambientColor.blue * environment.ambientIntensity,
        )
        // Lights beyond `MAX_LIGHTS` are dropped. The shader's loop stops at `uLightCount`, so
        // slots left over from earlier frames are never read.
        val lights = frame.lights.take(GlShaders.MAX_LIGHTS)
        gl.uniform1i(uLightCount, lights.size)
        lights.forEachIndexed { i, light ->
            gl.uniform3(uLightDirection[i], light.direction.x, light.direction.y, light.direction.z)
            // Colour is premultiplied by intensity, so the shader gets one vec3 per light.
            gl.uniform3(uLightColor[i], light.color.red * light.intensity, light.color.green * light.intensity, light.color.blue * light.intensity)
        }
        gl.uniform3(uFogColor, environment.fogColor.red, environment.fogColor.green, environment.fogColor.blue)
        val water = frame.water
        gl.uniform3(uShallow, water.shallowColor.red, water.shallowColor.green, water.shallowColor.blue)
        gl.uniform3(uDeep, water.deepColor.red, water.deepColor.green, water.deepColor.blue)
        // `renderTimeSeconds` in w, scaled by `rippleSpeed` in y, animates the ripple phase in the
        // fragment shader.
        gl.uniform4(uRipple, water.rippleStrength, water.rippleSpeed, water.foamIntensity, frame.renderTimeSeconds)
        gl.uniform1i(uAlbedo, UNIT_ALBEDO)

        gl.enable(GL_DEPTH_TEST)
        // `LEQUAL` lets a fragment at exactly the stored depth pass, so a coplanar later draw is
        // not rejected.
        gl.depthFunc(GL_LEQUAL)
        // Opaque first, front to back is not needed with a depth buffer.
        gl.disable(GL_BLEND)
        // Overlay materials are left out of every regular pass and drawn only in the last one.
        draws.filter { it.material.blend == GpuBlendMode.Opaque && !it.material.overlay }
            .forEach { draw(it, fogged = true, environment.fogStart, environment.fogEnd) }
        // Blended surfaces far to near, so nearer glass covers farther.
        gl.enable(GL_BLEND)
        // The alpha channel uses `ONE`, `ONE_MINUS_SRC_ALPHA`, so coverage accumulates. A source
        // alpha of 0.5 over a destination alpha of 1 stays 1, where `SRC_ALPHA` for alpha too
        // would give 0.75.
        gl.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        // Sorting is per part by bounding-sphere centre, not per triangle, so intersecting
        // transparent parts can still blend in the wrong order.
        draws.filter { it.material.blend == GpuBlendMode.Alpha && !it.material.overlay }
            .sortedByDescending { it.distance }
            .forEach { draw(it, fogged = true, environment.fogStart, environment.fogEnd) }
        // Additive light adds colour and never hides what is behind it; fog does not tint it.
        gl.blendFunc(GL_SRC_ALPHA, GL_ONE)
        // Additive results are a sum, so this pass needs no sort. Blending is still enabled from
        // the alpha pass.
        draws.filter { it.material.blend == GpuBlendMode.Additive && !it.material.overlay }
            .forEach { draw(it, fogged = false, environment.fogStart, environment.fogEnd) }
        // Overlays (bubbles around boats) go over everything already drawn.
        draws.filter { it.material.overlay }.sortedByDescending { it.distance }.forEach {
            // Overlays mix additive and alpha materials in one distance-sorted list, so the blend
            // function is picked per draw.
            if (it.material.blend == GpuBlendMode.Additive) {
                gl.blendFunc(GL_SRC_ALPHA, GL_ONE)
            } else {
                gl.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
            }
            draw(it, fogged = true, environment.fogStart, environment.fogEnd)
        }

        // Leave the state the sprite pass and the next frame expect.
        gl.bindVertexArray(0)
        gl.disable(GL_BLEND)
        gl.disable(GL_CULL_FACE)
        gl.depthMask(true)
    }

    /**
     * Sets all GL state and uniforms one material needs, then issues one indexed draw. Nothing is
     * cached between calls, so every draw re-sends culling, depth-write and texture state.
     */
    private fun draw(draw: Draw, fogged: Boolean, fogStart: Float, fogEnd: Float) {
        val material = draw.material
        val instance = draw.instance
        when (material.cullMode) {
            GpuCullMode.None -> gl.disable(GL_CULL_FACE)
            GpuCullMode.Back -> {
                gl.enable(GL_CULL_FACE)
                gl.cullFace(GL_BACK)
            }
            GpuCullMode.Front -> {
                gl.enable(GL_CULL_FACE)
                gl.cullFace(GL_FRONT)
            }
        }
        // Depth is written only for materials that ask for it, and never for overlays. An overlay
        // therefore never hides draws that come after it.
        gl.depthMask(material.depthWrite && !material.overlay)
        // Only the cache is read here. `collectDraws` already uploaded the texture, and an id
        // missing from the assets gives null and an untextured draw.
        val texture = material.baseColorTexture?.let { textures[it] }
        gl.activeTexture(GL_TEXTURE1)
        // Binding 0 when there is no texture leaves the unit empty. `uTextured` = 0 then tells the
        // shader not to sample it.
        gl.bindTexture(GL_TEXTURE_2D, texture ?: 0)
        gl.uniform1f(uTextured, if (texture != null) 1f else 0f)
        gl.uniformMatrix4(uModel, draw.model)
        val base = material.baseColor
        gl.uniform4(uBaseColor, base.red, base.green, base.blue, base.alpha)
        val emissive = material.emissive
        // Emissive alpha is strength × `appearPhase`, so the glow fades in with the instance. For
        // example, strength 2 at phase 0.5 gives 1.
        gl.uniform4(uEmissive, emissive.red, emissive.green, emissive.blue, material.emissiveStrength * instance.appearPhase)
        // Textured hulls glow a little less white when hit, so their paint still reads.
        val flash = instance.hitFlash.coerceIn(0f, 1f) * if (texture != null) TEXTURED_FLASH_GLOW else 1f
        // `uSurface` packs roughness, metallic, flash and final opacity. Opacity 0.8 at
        // `appearPhase` 0.5 gives alpha 0.4, and the result is clamped to 0..1.
        gl.uniform4(uSurface, material.roughness, material.metallic, flash, (instance.opacity * instance.appearPhase).coerceIn(0f, 1f))
        gl.uniform1f(uLit, if (material.lit) 1f else 0f)
        // `vortex` forces full water weight, and otherwise `waterShade` is sent. Any value above 0
        // makes the vertex shader use a flat up normal and the normal's x as fade.
        gl.uniform1f(uWater, if (material.vortex) 1f else material.waterShade)
        // z switches the fog mix on (1) or off (0).
        gl.uniform4(uFog, fogStart, fogEnd, if (fogged) 1f else 0f, 0f)
        gl.bindVertexArray(draw.mesh.vertexArray)
        // The offset is in bytes, 4 per unsigned-int index. For example, `firstIndex` 300 starts
        // at byte 1200.
        gl.drawElements(GL_TRIANGLES, draw.primitive.indexCount, GL_UNSIGNED_INT, draw.primitive.firstIndex * Int.SIZE_BYTES)
    }

    /** One draw per visible instance × model part × primitive, with the material its slot picks. */
    private fun collectDraws(frame: GpuSceneFrame, eye: Vec3, planes: Array<FloatArray>): List<Draw> {
        val assets = frame.assets
        // Used when a resolved material id is not in the assets: the assets' own "dynamic/default"
        // if present, else a new `GpuMaterial` with that id.
        val fallback = assets.materials["dynamic/default"] ?: GpuMaterial("dynamic/default")
        // The capacity is a guess of two draws per instance.
        val draws = ArrayList<Draw>(frame.instances.size * 2)
        for (instance in frame.instances) {
            // Instances whose model id is unknown are skipped without notice.
            val model = assets.models[instance.modelId] ?: continue
            // The pose is interpolated between the previous and current transforms by
            // `instance.alpha`, so motion renders smoothly between updates.
            val pose = blend(instance.previousTransform, instance.transform, instance.alpha)
            val instanceMatrix = pose.matrix()
            for (part in model.parts) {
                // `meshFor` uploads on first use. Missing or empty meshes give null and the part
                // is skipped.
                val mesh = meshFor(assets, part.meshId) ?: continue
                val matrix = instanceMatrix.multiply(part.localTransform.matrix())
                val center = matrix.transform(mesh.boundsCenter)
                // The radius is scaled by the largest axis scale, so the sphere stays conservative
                // under non-uniform scale. Radius 2 with scale (1, 3, 1) becomes 6.
                val radius = mesh.boundsRadius * maxScale(matrix)
                if (!visible(planes, center, radius)) continue
                // Computed once per part and shared by all its primitives.
                val distance = Vec3(center[0], center[1], center[2]).minus(eye).length()
                for (primitive in mesh.primitives) {
                    // An override the instance keys by the part's slot wins. Otherwise the
                    // primitive's own material id is used.
                    val materialId = part.materialSlot?.let { instance.materialOverrides[it] } ?: primitive.materialId
                    val material = assets.materials[materialId] ?: fallback
                    // Called only to upload the texture now; the result is dropped and `draw`
                    // later reads it from the cache.
                    material.baseColorTexture?.let { textureFor(assets, it) }
                    draws += Draw(matrix.values, mesh, primitive, material, instance, distance)
                }
            }
        }
        return draws
    }

    /** Drops everything uploaded for other assets once the frame's assets change. */
    private fun syncAssets(assets: GpuSceneAssets) {
        // The same asset id keeps every cached GL object. A different id deletes them all before
        // the new id is recorded.
        if (assetsId == assets.id) return
        releaseAssets()
        assetsId = assets.id
    }

    private fun meshFor(assets: GpuSceneAssets, id: String): GlMesh? {
        meshes[id]?.let { return it }
        val source = assets.meshes[id] ?: return null
        // Nothing is cached for an empty mesh, so it is looked up and rejected again every frame.
        if (source.indices.isEmpty() || source.positions.isEmpty()) return null
        return upload(source).also { meshes[id] = it }
    }

    private fun upload(source: IndexedMesh): GlMesh {
        val count = source.positions.size
        // Vertices are interleaved, 8 floats each: position xyz, normal xyz, uv.
        val vertices = FloatArray(count * FLOATS_PER_VERTEX)
        for (i in 0 until count) {
            val p = source.positions[i]
            // Normal and uv lists may be shorter than positions. A missing normal becomes up and a
            // missing uv becomes (0, 0).
            val n = source.normals.getOrNull(i) ?: Vec3.UP
            val uv = source.texCoords.getOrNull(i)
            val at = i * FLOATS_PER_VERTEX
            vertices[at] = p.x; vertices[at + 1] = p.y; vertices[at + 2] = p.z
            vertices[at + 3] = n.x; vertices[at + 4] = n.y; vertices[at + 5] = n.z
            vertices[at + 6] = uv?.x ?: 0f; vertices[at + 7] = uv?.y ?: 0f
        }
        val vertexArray = gl.genVertexArray()
        // The vertex array is bound first so the attribute pointers and the element buffer binding
        // are recorded in it.
        gl.bindVertexArray(vertexArray)
        val vertexBuffer = gl.genBuffer()
        gl.bindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
        gl.bufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW)
        // layout: location 0 = vec3 position, 1 = vec3 normal, 2 = vec2 uv
        gl.enableVertexAttribArray(0)
        // The offsets are 0, 12 and 24 bytes within the 32-byte stride.
        gl.vertexAttribPointer(0, 3, GL_FLOAT, false, VERTEX_STRIDE_BYTES, 0)
        gl.enableVertexAttribArray(1)
        gl.vertexAttribPointer(1, 3, GL_FLOAT, false, VERTEX_STRIDE_BYTES, 3 * Float.SIZE_BYTES)
        gl.enableVertexAttribArray(2)
        gl.vertexAttribPointer(2, 2, GL_FLOAT, false, VERTEX_STRIDE_BYTES, 6 * Float.SIZE_BYTES)
        val indexBuffer = gl.genBuffer()
        gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
        gl.bufferData(GL_ELEMENT_ARRAY_BUFFER, source.indices.toIntArray(), GL_STATIC_DRAW)
        // Unbinding here leaves the element buffer captured and keeps later binds out of this
        // vertex array.
        gl.bindVertexArray(0)
        val min = source.bounds.minimum
        val max = source.bounds.maximum
        // The bounding sphere is centred on the box midpoint with half the diagonal as radius. Min
        // (0,0,0) and max (2,2,1) give centre (1, 1, 0.5) and radius 1.5.
        return GlMesh(
            vertexArray, vertexBuffer, indexBuffer,
            source.primitives.map { GlPrimitive(it.firstIndex, it.indexCount, it.materialId) },
            boundsCenter = (min + max) * 0.5f,
            boundsRadius = (max - min).length() * 0.5f,
        )
    }

    private fun textureFor(assets: GpuSceneAssets, id: String): Int? {
        textures[id]?.let { return it }
        val source = assets.textures[id] ?: return null
        val texture = gl.genTexture()
        // This changes unit 1's binding in the middle of collection, which is harmless because
        // `draw` rebinds unit 1 every time.
        gl.activeTexture(GL_TEXTURE1)
        gl.bindTexture(GL_TEXTURE_2D, texture)
        gl.texImage2DRgba(source.width, source.height, source.rgba)
        // Trilinear minification needs the mipmaps generated below. `REPEAT` wrap makes uvs
        // outside 0..1 tile.
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
        gl.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
        gl.generateMipmap(GL_TEXTURE_2D)
        textures[id] = texture
        return texture
    }

    /**
     * Deletes every cached buffer, vertex array and texture and clears both maps, so the next
     * `syncAssets` treats any asset set as new. The context must be current.
     */
    private fun releaseAssets() {
        meshes.values.forEach {
            gl.deleteBuffer(it.vertexBuffer)
            gl.deleteBuffer(it.indexBuffer)
            gl.deleteVertexArray(it.vertexArray)
        }
        meshes.clear()
        textures.values.forEach(gl::deleteTexture)
        textures.clear()
        assetsId = null
    }

    /**
     * Deletes the cached objects and the program. Nothing recreates the program, so `render` must
     * not be called afterwards.
     */
    fun dispose() {
        releaseAssets()
        gl.deleteProgram(program)
    }

    companion object {
        /** Null when the scene program does not compile or link (the log says why). */
        fun create(gl: GlApi, dialect: GlslDialect): GlSceneBackend? {
            // Links the dialect's scene shader pair. A compile or link failure gives null and no
            // backend.
            val program = GlProgramBuilder.link(
                gl, "scene", GlShaders.sceneVertex(dialect), GlShaders.sceneFragment(dialect),
            ) ?: return null
            return GlSceneBackend(gl, program)
        }

        /** The pose [alpha] of the way from [from] to [to]; angles take the short way round. */
        private fun blend(from: Transform3D, to: Transform3D, alpha: Float): Transform3D {
            // An alpha of 1 or more, or identical poses, returns `to` unchanged. Negative alpha
            // clamps to `from`. Position (0,0,0) to (10,0,0) at 0.25 gives (2.5, 0, 0).
            if (alpha >= 1f || from == to) return to
            val t = alpha.coerceIn(0f, 1f)
            fun mix(a: Vec3, b: Vec3) = a + (b - a) * t
            val r0 = from.rotation
            val r1 = to.rotation
            return Transform3D(
                mix(from.position, to.position),
                Vec3(lerpAngle(r0.x, r1.x, t), lerpAngle(r0.y, r1.y, t), lerpAngle(r0.z, r1.z, t)),
                mix(from.scale, to.scale),
            )
        }

        /**
         * The lengths of the first three columns of the upper 3×3 are the per-axis scales. Scale
         * (1, 3, 1) gives 3.
         */
        private fun maxScale(m: Mat4): Float {
            fun column(c: Int) = sqrt(m[0, c] * m[0, c] + m[1, c] * m[1, c] + m[2, c] * m[2, c])
            return max(column(0), max(column(1), column(2)))
        }

        /** The clip volume's planes (a, b, c, d) with inside where a·x + b·y + c·z + d ≥ 0. */
        private fun frustumPlanes(m: Mat4): Array<FloatArray> = Array(FRUSTUM_PLANES) { i ->
            val row = i / 2
            val sign = if (i % 2 == 0) 1f else -1f
            FloatArray(4) { c -> m[3, c] + sign * m[row, c] }
        }

        /**
         * The planes are not normalized, so the signed value is compared with −radius × the
         * normal's length. A sphere is dropped only when it lies wholly outside some plane, so
         * spheres near a frustum corner can pass.
         */
        private fun visible(planes: Array<FloatArray>, center: FloatArray, radius: Float): Boolean = planes.all { p ->
            val length = sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2])
            p[0] * center[0] + p[1] * center[1] + p[2] * center[2] + p[3] >= -radius * length
        }
    }
}
