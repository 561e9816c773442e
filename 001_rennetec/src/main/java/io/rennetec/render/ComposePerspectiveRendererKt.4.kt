package io.rennetec.render

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private fun drawPlayerKartOverlayBox(
    scale: Float,
    centerX: Float,
    baseY: Float,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
): Rect {
    // The box is anchored at its scaled top-left point and its size is scaled by the same factor.
    val topLeft = drawPlayerKartOverlayPoint(centerX, scale, baseY, x, y)
    return Rect(topLeft, Size(width * scale, height * scale))
}

private fun addKartPrism(
    out: MutableList<Face>,
    vp: Mat4,
    width: Float,
    height: Float,
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    y: Float,
    points: List<LocalPoint>,
    bottom: Float,
    top: Float,
    side: Color,
    cap: Color = side.lighten(0.18f),
) {
    // Only the footprint points and the bottom/top heights are scaled; y is added after scaling,
    // so it stays a world-space lift that scale does not change.
    addLocalPrism(
        out,
        vp,
        width,
        height,
        x,
        z,
        angle,
        points.map { LocalPoint(it.x * scale, it.z * scale) },
        bottom * scale + y,
        top * scale + y,
        side,
        cap,
    )
}

private fun addKartBox(
    out: MutableList<Face>,
    vp: Mat4,
    width: Float,
    height: Float,
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    y: Float,
    xMin: Float,
    xMax: Float,
    yMin: Float,
    yMax: Float,
    zMin: Float,
    zMax: Float,
    side: Color,
    cap: Color = side.lighten(0.18f),
) {
    // Every local extent is multiplied by scale, but y is added to the vertical bounds only after
    // scaling and is never applied to x or z.
    addOrientedBox(
        out,
        vp,
        width,
        height,
        x,
        z,
        angle,
        xMin * scale,
        xMax * scale,
        yMin * scale + y,
        yMax * scale + y,
        zMin * scale,
        zMax * scale,
        side,
        cap,
    )
}

private fun kartPoint(
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    localX: Float,
    localZ: Float,
): Vec3 = localPoint(x, z, angle, localX * scale, localZ * scale)

private fun spawnBubblePoint(
    pi: Float,
    latitudeCount: Int,
    longitudeCount: Int,
    x: Float,
    radius: Float,
    centerY: Float,
    verticalScale: Float,
    z: Float,
    latitude: Int,
    longitude: Int,
): Vec3 {
    // Latitude 0 maps to the top pole (cos 0 = 1) and latitude == latitudeCount to the bottom
    // pole; the vertical axis uses verticalScale instead of radius, so the bubble can be squashed
    // or stretched.
    val phi = pi * latitude / latitudeCount
    // A full turn around the vertical axis, so longitude == longitudeCount wraps back onto
    // longitude 0.
    val theta = 2f * PI.toFloat() * longitude / longitudeCount
    return Vec3(
        x + radius * sin(phi) * cos(theta),
        centerY + verticalScale * cos(phi),
        z + radius * sin(phi) * sin(theta),
    )
}

// Signed distances of a clip-space vertex to the six frustum planes.
private val ClipVertex.leftDistance: Float
    get() = x + w

private val ClipVertex.rightDistance: Float
    get() = w - x

private val ClipVertex.topDistance: Float
    get() = y + w

private val ClipVertex.bottomDistance: Float
    get() = w - y

private val ClipVertex.nearDistance: Float
    get() = z + w

private val ClipVertex.farDistance: Float
    get() = w - z
