package io.rennetec.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

private fun addSpawnBubble(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, base: Float, radius: Float, previewHeight: Float, alpha: Float) {
    val stacks = 8
    val sectors = 14
    // The centre is raised in proportion to previewHeight, so 40 puts it 22 above base.
    val cy = base + 22f * (previewHeight / 40f)
    fun point(pi: Float, stack: Int, sector: Int): Vec3 {
        val phi = pi * stack / stacks
        val theta = PI.toFloat() * 2f * sector / sectors
        return Vec3(cx + cos(theta) * sin(phi) * radius, cy + cos(phi) * previewHeight, cz + sin(theta) * sin(phi) * radius)
    }
    val pi = PI.toFloat()
    for (stack in 0 until stacks) {
        val middle = stack + 0.5f
        // Sine squared peaks at the equator: stack 3 (middle 3.5) gives about 0.36 times alpha,
        // and the polar stacks give about 0.06.
        val opacity = (0.05f + 0.32f * sin(pi * middle / stacks) * sin(pi * middle / stacks)) * alpha
        val color = Color(0xFF8AF4FF).copy(alpha = opacity)
        for (sector in 0 until sectors) {
            addQuad(faces, vp, w, h,
                point(pi, stack, sector),
                point(pi, stack + 1, sector),
                point(pi, stack + 1, sector + 1),
                point(pi, stack, sector + 1),
                color)
        }
    }
}


private fun addWorldPrism(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, radius: Float, y0: Float, y1: Float, side: Color, top: Color, sides: Int) {
    addLocalPrism(faces, vp, w, h, cx, cz, 0f, regularPolygon(0f, 0f, radius, sides), y0, y1, side, top)
}

private fun addGroundDisc(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, radiusX: Float, radiusZ: Float, y: Float, color: Color, segments: Int, angle: Float) {
    val center = Vec3(cx, y, cz)
    val pts = List(segments) { index ->
        val theta = 6.2831855f * index / segments
        localPoint(cx, cz, angle, cos(theta) * radiusX, sin(theta) * radiusZ).let { Vec3(it.x, y, it.z) }
    }
    for (index in pts.indices) {
        // The next rim point is passed twice, making each quad a triangle fan slice. Dedupe
        // reduces it to three points.
        addQuad(faces, vp, w, h, center, pts[index], pts[(index + 1) % pts.size], pts[(index + 1) % pts.size], color)
    }
}

private fun localPoint(cx: Float, cz: Float, angle: Float, lx: Float, lz: Float): Vec3 {
    val cosA = cos(angle)
    val sinA = sin(angle)
    // This rotates the local offset by angle about the y axis. y is left at 0 for the caller to
    // set.
    return Vec3(cx + lx * cosA - lz * sinA, 0f, cz + lx * sinA + lz * cosA)
}

private fun chamferedRect(x0: Float, x1: Float, z0: Float, z1: Float, corner: Float): List<LocalPoint> =
    listOf(LocalPoint(x0 + corner, z0), LocalPoint(x1 - corner, z0), LocalPoint(x1, z0 + corner),
        LocalPoint(x1, z1 - corner), LocalPoint(x1 - corner, z1), LocalPoint(x0 + corner, z1),
        LocalPoint(x0, z1 - corner), LocalPoint(x0, z0 + corner))

private fun regularPolygon(cx: Float, cz: Float, radius: Float, sides: Int): List<LocalPoint> =
    List(sides) { index ->
        val theta = -PI.toFloat() / 2f + 6.2831855f * index / sides
        LocalPoint(cx + cos(theta) * radius, cz + sin(theta) * radius)
    }

private fun addQuad(faces: MutableList<Face>, vp: Mat4, screenW: Float, screenH: Float, a: Vec3, b: Vec3, c: Vec3, d: Vec3, color: Color) {
    // vp.transform yields four clip-space components; w is kept so clipping happens before the
    // perspective divide, which would blow up for points behind the camera.
    var poly = listOf(a, b, c, d).map { vp.transform(it).let { v -> ClipVertex(v[0], v[1], v[2], v[3]) } }
    if (poly.any { !it.x.isFinite() || !it.y.isFinite() || !it.z.isFinite() || !it.w.isFinite() }) return
    // Clip against the six frustum planes in clip space.
    for (dist in listOf<(ClipVertex) -> Float>(
        { it.w + it.x }, { it.w - it.x }, { it.w + it.y },
        { it.w - it.y }, { it.w + it.z }, { it.w - it.z }
    )) {
        poly = clipPolygon(poly, dist)
        if (poly.size < 3) return
    }
    // A vertex lying exactly on a plane can be emitted twice by clipping, and a triangle passed as
    // a quad repeats a corner, so near-coincident points are merged.
    poly = dedupePolygon(poly)
    if (poly.size < 3) return

    val ndc = poly.map { Offset(it.x / it.w, it.y / it.w) }
    var signedArea = 0f
    for (index in ndc.indices) {
        val next = (index + 1) % ndc.size
        val current = ndc[index]
        val neighbor = ndc[next]
        signedArea += current.x * neighbor.y - neighbor.x * current.y
    }
    // Keep only faces whose projected signed area is negative.
    if (!signedArea.isFinite() || signedArea >= -1e-10f) return

    val screen = ndc.map { point ->
        Offset((point.x * 0.5f + 0.5f) * screenW, (1f - (point.y * 0.5f + 0.5f)) * screenH)
    }
    // Depth is the farthest clip w of the clipped polygon; the bucket is w/4 truncated, so w = 10
    // gives bucket 2.
    val depth = poly.maxOf { it.w }
    val maximumWorldY = maxOf(a.y, b.y, c.y, d.y)
    // Layer comes from world height, not view depth, so ground faces (below -0.5) stay in a
    // separate band from tall geometry (2.5 and up).
    val layer = when {
        maximumWorldY < -0.5f -> 0
        maximumWorldY < 0.75f -> 1
        maximumWorldY < 2.5f -> 2
        else -> 3
    }
    // Insertion index, used as a tie-break when depth and layer are equal.
    val stableOrder = faces.size
    val raw = (b - a).cross(c - a).normalized()
    // Normals pointing strongly downward are flipped so undersides are lit like tops.
    val normal = if (raw.y < -0.65f) -raw else raw
    val sun = Vec3(-0.34f, 0.82f, -0.46f).normalized()
    val diffuse = normal.dot(sun).coerceAtLeast(0f)
    // Alpha 0.45 or below gets no shading and alpha 1 gets full shading; alpha 0.725 gives 0.5,
    // which halves the lighting change.
    val materialStrength = ((color.alpha - 0.45f) / 0.55f).coerceIn(0f, 1f)
    // Facing the sun straight on with normal.y = 1 gives 0.74 + 0.24 + 0.06 = 1.04. Facing away
    // with a vertical wall gives 0.74.
    val directionalLight = 0.74f + diffuse * 0.24f + abs(normal.y) * 0.06f
    val light = 1f + (directionalLight - 1f) * materialStrength
    val shaded = color.copy(
        red = (color.red * light).coerceIn(0f, 1f),
        green = (color.green * light).coerceIn(0f, 1f),
        blue = (color.blue * light).coerceIn(0f, 1f))
    faces.add(Face(screen, depth, shaded, (depth / 4f).toInt(), layer, stableOrder))
}

private fun clipPolygon(input: List<ClipVertex>, distance: (ClipVertex) -> Float): List<ClipVertex> {
    if (input.isEmpty()) return emptyList()
    val output = ArrayList<ClipVertex>(input.size + 1)
    var previous = input.last()
    var previousDistance = distance(previous)
    for (current in input) {
        val currentDistance = distance(current)
        // Points exactly on the plane count as inside.
        val previousInside = previousDistance >= 0f
        val currentInside = currentDistance >= 0f
        if (previousInside != currentInside) {
            val denominator = previousDistance - currentDistance
            // If the distances on both sides are nearly equal, the denominator would be tiny, so
            // the previous vertex is used instead of dividing.
            val progress = if (abs(denominator) < 1e-7f) 0f else previousDistance / denominator
            output += previous.lerp(current, progress.coerceIn(0f, 1f))
        }
        if (currentInside) output += current
        previous = current
        previousDistance = currentDistance
    }
    return output
}

private fun dedupePolygon(input: List<ClipVertex>): List<ClipVertex> {
    if (input.size < 2) return input
    val output = ArrayList<ClipVertex>(input.size)
    for (point in input) {
        val last = output.lastOrNull()
        val duplicate = last != null && abs(last.x - point.x) < 1e-5f && abs(last.y - point.y) < 1e-5f &&
            abs(last.z - point.z) < 1e-5f && abs(last.w - point.w) < 1e-5f
        if (!duplicate) {
            output += point
        }
    }
    // The polygon is cyclic, so a last point equal to the first is the same vertex.
    if (output.size > 2) {
        val first = output.first()
        val last = output.last()
        if (abs(first.x - last.x) < 1e-5f && abs(first.y - last.y) < 1e-5f &&
            abs(first.z - last.z) < 1e-5f && abs(first.w - last.w) < 1e-5f) {
            output.removeAt(output.lastIndex)
        }
    }
    return output
}

private fun Color.darken(amount: Float): Color =
    copy(red = (red * (1f - amount)).coerceIn(0f, 1f),
        green = (green * (1f - amount)).coerceIn(0f, 1f),
        blue = (blue * (1f - amount)).coerceIn(0f, 1f))

private fun Color.lighten(amount: Float): Color =
    copy(red = (red + (1f - red) * amount).coerceIn(0f, 1f),
        green = (green + (1f - green) * amount).coerceIn(0f, 1f),
        blue = (blue + (1f - blue) * amount).coerceIn(0f, 1f))

/**
 * The mask keeps the low 32 bits, so a negative Int does not sign-extend into the upper bits of
 * the Long.
 */
private fun Int.drawAtmospherePacked(): Color = Color(toLong() and 0xFFFFFFFFL)

private fun drawPlayerKartOverlayPoint(cx: Float, scale: Float, base: Float, dx: Float, dy: Float) = Offset(cx + dx * scale, base + dy * scale)
