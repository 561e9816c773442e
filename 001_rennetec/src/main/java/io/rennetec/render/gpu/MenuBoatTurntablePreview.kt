/*
 * Draws the menu boat without GPU help. bakeMenuHull flattens a model once into per-corner and
 * per-triangle float arrays; each frame, rasterizeMenuBoat turns, projects and depth-tests those
 * triangles into scratch buffers, shadeMenuBoat lights each pixel, and sealMenuBoatCracks fills
 * one-pixel seams. MenuBoatTurntablePreview runs a frame loop that advances yaw from the idle spin
 * or a decaying flick, and renders off the main thread only when yaw has changed. Drags and flicks
 * reach the loop only through the shared idleSpin, flick and yaw states.
 */
package io.rennetec.render.gpu

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntSize
import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.math.Vec3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

private const val TWO_PI = 6.2831855f
/** Idle turn of the menu boat, radians a second. */
private const val IDLE_SPIN_RAD_PER_SEC = 0.45f
/** Yaw per dragged pixel. */
private const val DRAG_RAD_PER_PX = 0.01f

// The software view matches MenuGpuTurntable's camera and lights.
private val MENU_EYE = Vec3(0f, 58f, 198f)
private val MENU_TARGET = Vec3(0f, 12f, 0f)
/**
 * The lights are given as travel directions. Negated and normalised, they point from a surface
 * toward each light, as the dot products in shading expect.
 */
private val MENU_LIGHTS = listOf(Vec3(-0.5f, -0.8f, -0.6f) to 1.5f, Vec3(0.7f, -0.4f, 0.4f) to 0.65f)
    .map { (direction, intensity) -> (-direction).normalized() to intensity }
/**
 * Shading uses 0.6 of this value, a light level of 0.444 before any lamp is added.
 */
private const val MENU_AMBIENT = 0.74f
/**
 * A corner nearer than this drops its whole triangle, which keeps every perspective divisor at 1
 * or more.
 */
private const val NEAR_DEPTH = 1f

/** The yaw after dragging [dxPx] pixels: right turns the bow away to the left. */
fun menuBoatYawAfterDrag(yaw: Float, dxPx: Float): Float = yaw - dxPx * DRAG_RAD_PER_PX

/** The idle spin advanced by [dtSeconds] while [animate], kept within one turn. */
fun menuBoatIdleYaw(yaw: Float, dtSeconds: Float, animate: Boolean): Float =
    if (!animate) yaw else (yaw + dtSeconds * IDLE_SPIN_RAD_PER_SEC) % TWO_PI

/**
 * Pinhole focal lengths (x, y) in pixels for the menu camera's 45° view on a [width]×[height]
 * canvas. The view fits the shorter edge, so a portrait canvas zooms out and keeps the hull whole.
 */
fun menuBoatFocalPx(width: Int, height: Int): Pair<Float, Float> {
    // tan 22.5° ≈ 0.4142, so a 400×300 canvas gets 300 / 0.8284 ≈ 362 px on both axes.
    val focal = min(width, height) / (2f * tan(Math.toRadians(22.5).toFloat()))
    return focal to focal
}

/** Software turntable: spins while [animate], turns on drags and coasts on a flick. */
@Composable
internal fun MenuBoatTurntablePreview(model: GltfModel?, modifier: Modifier, animate: Boolean) {
    // GltfModel keeps identity equality, so each new model instance is baked again.
    val bake = remember(model) { model?.let(::bakeMenuHull) }
    val idleSpin = remember { mutableStateOf(true) }
    val flick = remember { mutableStateOf(0f) }
    val yaw = remember { mutableStateOf(0.85f) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    val window = LocalWindowInfo.current
    // A new hull, size or animate flag restarts the loop with a fresh scratch and frame time.
    // Before layout the size is zero, and nothing draws.
    LaunchedEffect(bake, size, animate) {
        val hull = bake ?: return@LaunchedEffect
        if (size.width <= 0 || size.height <= 0 || hull.triCount == 0) return@LaunchedEffect
        // Caps the raster's longer edge: with a cap of 800, a 1600×900 box renders at 800×450 and
        // Image scales it up.
        val fit = min(1f, MenuBoatQuality.maxRasterEdge.toFloat() / max(size.width, size.height))
        val width = (size.width * fit).roundToInt().coerceAtLeast(1)
        val height = (size.height * fit).roundToInt().coerceAtLeast(1)
        val scratch = MenuHullScratch(hull.triCount)
        var last = withFrameNanos { it }
        // NaN means nothing has been drawn yet. It fails isFinite, so the first frame bypasses the
        // rate and focus checks, and it equals no yaw, so that frame always renders.
        var drawnYaw = Float.NaN
        while (isActive) {
            val now = withFrameNanos { it }
            // Early frames are skipped without moving last, so elapsed time accumulates; at 30
            // frames per second, frames must be 33,333,333 ns apart.
            if (drawnYaw.isFinite() && now - last < 1_000_000_000L / MenuBoatQuality.maxFramesPerSecond.coerceAtLeast(1)) continue
            val dt = ((now - last) / 1e9f).coerceIn(0f, 0.1f)
            last = now
            // last has already moved, so unfocused time is dropped and the boat resumes where it
            // stopped.
            if (drawnYaw.isFinite() && !MenuBoatQuality.backgroundRendering && !window.isWindowFocused) continue
            // A flick replaces the idle spin and decays by e^(-4 dt): 3 rad/s falls to about 0.41
            // after half a second, then snaps to zero once under 0.05.
            if (flick.value != 0f) {
                yaw.value += flick.value * dt
                flick.value = if (abs(flick.value) < 0.05f) 0f else flick.value * exp(-4f * dt)
            } else if (idleSpin.value) {
                yaw.value = menuBoatIdleYaw(yaw.value, dt, animate)
            }
            // With animate off and no input, yaw never changes, so only the first frame renders.
            if (yaw.value == drawnYaw) continue
            drawnYaw = yaw.value
            // The loop awaits each render, so scratch is never used by two frames at once.
            image = withContext(Dispatchers.Default, TurntableFrameRenderer(hull, scratch, drawnYaw, width, height))
        }
    }
    // pointerInput keyed on Unit keeps one gesture coroutine for the box's whole life, and it
    // writes the same states the loop reads.
    Box(
        modifier
            .onSizeChanged { size = it }
            .pointerInput(Unit) { awaitEachGesture(TurntableFlickGesture(idleSpin, flick, yaw)) },
    ) {
        image?.let {
            Image(it, null, Modifier.fillMaxSize(), filterQuality = if (MenuBoatQuality.smoothUpscale) FilterQuality.Low else FilterQuality.None)
        }
    }
}

/** Flattens every part of [model] into triangles with their material and texture. */
internal fun bakeMenuHull(model: GltfModel): MenuHullBake {
    // Stores eight floats per triangle corner (position, normal, uv) and five per triangle (base
    // red, green, blue, roughness, metallic). Corner k of triangle t is slot t × 3 + k throughout.
    val corners = ArrayList<Float>()
    val triangles = ArrayList<Float>()
    val textureIndex = ArrayList<Int>()
    val textures = ArrayList<MenuTexture>()
    // A missing texture is cached as -1 as well, since getOrPut stores whatever its block returns.
    val textureSlots = HashMap<String, Int>()
    for (part in model.model.parts) {
        val mesh = model.meshes[part.meshId] ?: continue
        val pose = part.localTransform
        val matrix = pose.matrix()
        // Normals turn with the part and take the inverse of its scale.
        val normalMatrix = Transform3D(rotation = pose.rotation, scale = Vec3(1f / pose.scale.x, 1f / pose.scale.y, 1f / pose.scale.z)).matrix()
        for (primitive in mesh.primitives) {
            // Falls back to the GpuMaterial defaults: white, roughness 0.5, metallic 0.
            val material = model.materials[primitive.materialId] ?: GpuMaterial(primitive.materialId)
            val texture = material.baseColorTexture?.let { id ->
                textureSlots.getOrPut(id) {
                    val data = model.textures[id] ?: return@getOrPut -1
                    textures += data.toMenuTexture()
                    textures.size - 1
                }
            } ?: -1
            // Only whole triangles are read: an indexCount of 7 gives triangles at offsets 0 and 3
            // and ignores the last index.
            for (first in primitive.firstIndex until primitive.firstIndex + primitive.indexCount - 2 step 3) {
                for (corner in 0..2) {
                    val index = mesh.indices[first + corner]
                    val p = matrix.transform(mesh.positions[index])
                    val n = normalMatrix.transform(mesh.normals.getOrElse(index) { Vec3.UP }).let { Vec3(it[0], it[1], it[2]).normalized() }
                    val uv = mesh.texCoords.getOrElse(index) { Vec2f(0f, 0f) }
                    corners += listOf(p[0], p[1], p[2], n.x, n.y, n.z, uv.x, uv.y)
                }
                val c = material.baseColor
                triangles += listOf(c.red, c.green, c.blue, material.roughness, material.metallic)
                textureIndex += texture
            }
        }
    }
    fun corner(k: Int) = FloatArray(corners.size / 8) { corners[it * 8 + k] }
    fun triangle(k: Int) = FloatArray(triangles.size / 5) { triangles[it * 5 + k] }
    return MenuHullBake(
        corner(0), corner(1), corner(2), corner(3), corner(4), corner(5), corner(6), corner(7),
        triangle(0), triangle(1), triangle(2), triangle(3), triangle(4),
        textureIndex.toIntArray(), textures, textureIndex.size,
    )
}

/**
 * Each byte is masked before shifting because Byte.toInt sign-extends; otherwise byte -1 would set
 * all 32 bits.
 */
private fun TextureData.toMenuTexture(): MenuTexture = MenuTexture(width, height, IntArray(width * height) {
    val o = it * 4
    (rgba[o + 3].toInt() and 0xFF shl 24) or (rgba[o].toInt() and 0xFF shl 16) or
        (rgba[o + 1].toInt() and 0xFF shl 8) or (rgba[o + 2].toInt() and 0xFF)
})

/**
 * Draws [hull], scaled by [scale] and turned by [yaw] (the pose MenuGpuTurntable gives the boat),
 * into [scratch]'s pixel and depth buffers, cleared to transparent.
 */
internal fun rasterizeMenuBoat(hull: MenuHullBake, scratch: MenuHullScratch, yaw: Float, width: Int, height: Int, scale: Float) {
    scratch.ensureBuffer(width, height)
    val focal = menuBoatFocalPx(width, height).second
    val forward = (MENU_TARGET - MENU_EYE).normalized()
    val side = forward.cross(Vec3.UP).normalized()
    val up = side.cross(forward)
    // Positions and normals turn by -yaw about the vertical axis; yaw 0 leaves the model as baked.
    val c = cos(-yaw)
    val s = sin(-yaw)
    var visible = 0
    for (t in 0 until hull.triCount) {
        var inFront = true
        for (k in 0..2) {
            val i = t * 3 + k
            val x = hull.px[i] * scale
            val z = hull.pz[i] * scale
            scratch.vx[i] = x * c + z * s
            scratch.vy[i] = hull.py[i] * scale
            scratch.vz[i] = -x * s + z * c
            scratch.nx[i] = hull.nx[i] * c + hull.nz[i] * s
            scratch.ny[i] = hull.ny[i]
            scratch.nz[i] = -hull.nx[i] * s + hull.nz[i] * c
            val relative = Vec3(scratch.vx[i], scratch.vy[i], scratch.vz[i]) - MENU_EYE
            // Depth along the view axis, not distance to the eye, is the perspective divisor.
            // Screen y is flipped because rows grow downward.
            val depth = relative.dot(forward)
            if (depth < NEAR_DEPTH) inFront = false
            scratch.z[i] = depth
            scratch.sx[i] = width / 2f + focal * relative.dot(side) / depth
            scratch.sy[i] = height / 2f - focal * relative.dot(up) / depth
        }
        if (inFront) scratch.order[visible++] = t
    }
    for (k in 0 until visible) fillMenuTriangle(hull, scratch, scratch.order[k], width, height)
}

private fun fillMenuTriangle(hull: MenuHullBake, scratch: MenuHullScratch, t: Int, width: Int, height: Int) {
    val a = t * 3
    val x0 = scratch.sx[a]; val y0 = scratch.sy[a]
    val x1 = scratch.sx[a + 1]; val y1 = scratch.sy[a + 1]
    val x2 = scratch.sx[a + 2]; val y2 = scratch.sy[a + 2]
    // Dividing the weights by the signed area accepts both windings, so nothing is culled. A
    // near-zero area, such as an edge-on triangle, is skipped before it can divide by zero.
    val area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
    if (abs(area) < 1e-6f) return
    val left = max(0, floor(minOf(x0, x1, x2)).toInt())
    val right = min(width - 1, floor(maxOf(x0, x1, x2)).toInt())
    val top = max(0, floor(minOf(y0, y1, y2)).toInt())
    val bottom = min(height - 1, floor(maxOf(y0, y1, y2)).toInt())
    for (py in top..bottom) for (px in left..right) {
        val cx = px + 0.5f
        val cy = py + 0.5f
        // Barycentric weights from the edge functions; all share the area's sign inside.
        val w0 = ((x1 - cx) * (y2 - cy) - (x2 - cx) * (y1 - cy)) / area
        val w1 = ((x2 - cx) * (y0 - cy) - (x0 - cx) * (y2 - cy)) / area
        val w2 = 1f - w0 - w1
        // A weight of zero still counts, so shared edges are drawn by both triangles and the depth
        // test picks one.
        if (w0 < 0f || w1 < 0f || w2 < 0f) continue
        // Perspective-correct: weights over depth, normalised by the interpolated inverse depth.
        val i0 = w0 / scratch.z[a]
        val i1 = w1 / scratch.z[a + 1]
        val i2 = w2 / scratch.z[a + 2]
        val inverse = i0 + i1 + i2
        // Example: depths 100 and 200 at screen weights of 0.5 each give inverse 0.0075 and depth
        // ≈ 133.3. The resulting weights of 0.667 and 0.333 favour the nearer corner.
        val depth = 1f / inverse
        val pixel = py * width + px
        if (depth >= scratch.zbuf[pixel]) continue
        scratch.zbuf[pixel] = depth
        val b0 = i0 * depth
        val b1 = i1 * depth
        val b2 = i2 * depth
        fun mix(v: FloatArray) = v[a] * b0 + v[a + 1] * b1 + v[a + 2] * b2
        scratch.pixels[pixel] = shadeMenuBoat(
            hull, t, Vec3(mix(scratch.nx), mix(scratch.ny), mix(scratch.nz)),
            Vec3(mix(scratch.vx), mix(scratch.vy), mix(scratch.vz)), mix(hull.u), mix(hull.v),
        )
    }
}

/** Lambert under the menu lights plus a roughness-shaped highlight; both faces are lit. */
private fun shadeMenuBoat(hull: MenuHullBake, t: Int, normal: Vec3, world: Vec3, u: Float, v: Float): Int {
    val toEye = (MENU_EYE - world).normalized()
    // Flipping normals that face away lights the inside of the hull like its outside.
    val n = normal.normalized().let { if (it.dot(toEye) < 0f) -it else it }
    var r = hull.baseR[t]
    var g = hull.baseG[t]
    var b = hull.baseB[t]
    // Slot -1 is out of range, which leaves the triangle untextured. uv wraps, so 1.25 reads as
    // 0.25; sampling is nearest-texel and texture alpha is ignored.
    hull.textures.getOrNull(hull.textureIndex[t])?.let { texture ->
        val tx = ((u - floor(u)) * texture.width).toInt().coerceIn(0, texture.width - 1)
        val ty = ((v - floor(v)) * texture.height).toInt().coerceIn(0, texture.height - 1)
        val texel = texture.argb[ty * texture.width + tx]
        r *= (texel ushr 16 and 0xFF) / 255f
        g *= (texel ushr 8 and 0xFF) / 255f
        b *= (texel and 0xFF) / 255f
    }
    // Clamping keeps the exponent within 8 to 61.2 and the highlight weight at most 0.9025.
    val roughness = hull.roughness[t].coerceIn(0.05f, 1f)
    val diffuseShare = 1f - 0.5f * hull.metallic[t]
    var light = MENU_AMBIENT * 0.6f
    var highlight = 0f
    for ((toLight, intensity) in MENU_LIGHTS) {
        light += intensity * 0.5f * max(0f, n.dot(toLight))
        val half = (toLight + toEye).normalized()
        // Blinn–Phong highlight: roughness 0.5 gives weight 0.25 and exponent 36, and roughness 1
        // gives no highlight at all.
        highlight += intensity * (1f - roughness).pow(2) * max(0f, n.dot(half)).pow(8f + 56f * (1f - roughness)) * 0.6f
    }
    fun channel(base: Float) = ((base * light * diffuseShare + highlight) * 255f).toInt().coerceIn(0, 255)
    // Alpha is always 0xFF, so a drawn pixel is never 0, the value sealMenuBoatCracks treats as
    // empty. The highlight is added untinted, so it shines white.
    return (0xFF shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
}

/**
 * Fills single-pixel gaps left between adjacent triangles: an empty pixel covered on both sides
 * (left and right, or above and below) takes the nearer side's colour and depth.
 */
internal fun sealMenuBoatCracks(pixels: IntArray, zbuf: FloatArray, width: Int, height: Int) {
    val holes = ArrayList<Int>()
    val sources = ArrayList<Int>()
    for (y in 1 until height - 1) for (x in 1 until width - 1) {
        val i = y * width + x
        if (pixels[i] != 0) continue
        var best = -1
        // Both pixels of a pair must be drawn, so two-pixel gaps stay open. The nearer pixel of
        // each pair wins, then the nearer pair: left 50, right 60, above 40, below 45 picks above.
        for ((p, q) in listOf(i - 1 to i + 1, i - width to i + width)) {
            if (pixels[p] == 0 || pixels[q] == 0) continue
            val near = if (zbuf[p] <= zbuf[q]) p else q
            if (best < 0 || zbuf[near] < zbuf[best]) best = near
        }
        if (best >= 0) {
            holes += i
            sources += best
        }
    }
    // Applied after the scan, so a filled gap never spreads into the next one.
    for (k in holes.indices) {
        pixels[holes[k]] = pixels[sources[k]]
        zbuf[holes[k]] = zbuf[sources[k]]
    }
}
