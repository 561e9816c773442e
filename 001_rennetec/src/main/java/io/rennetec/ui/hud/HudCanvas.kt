package io.rennetec.ui.hud

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A tiny software rasterizer that draws HUD shapes into an ARGB pixel buffer.
 *
 * It covers exactly the primitives the HUD uses: rounded fills/strokes/circles,
 * a triangle, and vertical/horizontal gradients. Round shapes are antialiased
 * from a signed distance, the triangle with 2x2 supersampling, and everything
 * is alpha blended source-over onto the buffer.
 */
internal class HudCanvas(val width: Int, val height: Int) {

    val pixels = IntArray(width * height)

    fun toPng(): ByteArray = Png.encode(width, height, pixels)

    fun toBitmap(): HudBitmap = HudBitmap(width, height, pixels)

    fun fillRoundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int) {
        shade(left, top, right, bottom, radius) { color }
    }

    fun fillRoundRectVertical(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        topColor: Int,
        bottomColor: Int,
    ) {
        // The divisor is at least 1 so a rect under a pixel tall cannot divide by zero; t is
        // clamped because the 2px margin samples rows above top and below bottom.
        shade(left, top, right, bottom, radius) { _, y ->
            mix(topColor, bottomColor, ((y - top) / max(1f, bottom - top)).coerceIn(0f, 1f))
        }
    }

    fun fillRoundRectHorizontal(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        startColor: Int,
        endColor: Int,
    ) {
        shade(left, top, right, bottom, radius) { x, _ ->
            mix(startColor, endColor, ((x - left) / max(1f, right - left)).coerceIn(0f, 1f))
        }
    }

    /**
     * A stroked round rect: a band [thickness] wide just inside the outline.
     *
     * Computed as a difference of two coverage values, so everything outside
     * the outer edge composites to nothing (see [blend]'s zero-alpha early return).
     */
    fun strokeRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        thickness: Float,
        color: Int,
    ) {
        val halfW = (right - left) * 0.5f
        val halfH = (bottom - top) * 0.5f
        val cx = left + halfW
        val cy = top + halfH
        // Unlike shade there is no early return for an empty rect, so a negative half-extent makes
        // the upper bound negative and coerceIn throws.
        val r = radius.coerceIn(0f, min(halfW, halfH))
        forEachPixel(left - 2f, top - 2f, right + 2f, bottom + 2f) { px, py, index ->
            val distance = roundRectDistance(px, py, cx, cy, halfW, halfH, r)
            // A pixel at distance d gets the outline's coverage minus that of the outline inset
            // by thickness; e.g. thickness 2 and distance -3 gives 1 - 1 = 0 beyond the band's
            // inner edge, while distance 0 gives 0.5 - 0 = 0.5 at the outline.
            val ring = coverageOf(distance) - coverageOf(distance + thickness)
            if (ring > 0f) blend(index, color, ring)
        }
    }

    fun fillCircle(cx: Float, cy: Float, radius: Float, color: Int) {
        // A round rect whose radius equals its half-size is a circle; radius is clamped to that
        // anyway.
        fillRoundRect(cx - radius, cy - radius, cx + radius, cy + radius, radius, color)
    }

    fun strokeCircle(cx: Float, cy: Float, radius: Float, thickness: Float, color: Int) {
        strokeRoundRect(
            cx - radius,
            cy - radius,
            cx + radius,
            cy + radius,
            radius,
            thickness,
            color,
        )
    }

    /** A filled triangle with 2x2 supersampled antialiased edges. */
    fun fillTriangle(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float, color: Int) {
        val left = min(ax, min(bx, cx)) - 2f
        val right = max(ax, max(bx, cx)) + 2f
        val top = min(ay, min(by, cy)) - 2f
        val bottom = max(ay, max(by, cy)) + 2f
        // The 2px margin is padded before truncation, so toInt rounding toward zero on negative
        // coordinates still leaves the visible range covered; bounds are then clipped to the
        // buffer.
        val minX = max(0, left.toInt())
        val maxX = min(width - 1, right.toInt() + 1)
        val minY = max(0, top.toInt())
        val maxY = min(height - 1, bottom.toInt() + 1)

        var y = minY
        while (y <= maxY) {
            var x = minX
            while (x <= maxX) {
                val index = y * width + x
                val fx = x + 0.5f
                val fy = y + 0.5f
                var hits = 0
                for (sy in 0 until 2) {
                    for (sx in 0 until 2) {
                        // Samples sit at pixel center plus or minus 0.25, so 0 to 4 hits map to
                        // coverage steps of 0.25.
                        val sampleX = fx + (sx - 0.5f) * 0.5f
                        val sampleY = fy + (sy - 0.5f) * 0.5f
                        if (pointInTriangle(sampleX, sampleY, ax, ay, bx, by, cx, cy)) {
                            hits++
                        }
                    }
                }
                if (hits > 0) blend(index, color, hits / 4f)
                x++
            }
            y++
        }
    }

    /** Per-pixel [color] of a round rect fill, used by the variants above. */
    private inline fun shade(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        color: (x: Float, y: Float) -> Int,
    ) {
        val halfW = (right - left) * 0.5f
        val halfH = (bottom - top) * 0.5f
        // A zero or negative width or height draws nothing and avoids coerceIn on an inverted
        // range.
        if (halfW <= 0f || halfH <= 0f) return
        val cx = left + halfW
        val cy = top + halfH
        val r = radius.coerceIn(0f, min(halfW, halfH))
        forEachPixel(left - 2f, top - 2f, right + 2f, bottom + 2f) { px, py, index ->
            val distance = roundRectDistance(px, py, cx, cy, halfW, halfH, r)
            val coverage = coverageOf(distance)
            if (coverage > 0f) blend(index, color(px, py), coverage)
        }
    }

    /** Round rect fill whose color does not depend on the pixel position. */
    private inline fun shade(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        color: () -> Int,
    ) {
        shade(left, top, right, bottom, radius) { _, _ -> color() }
    }

    private inline fun forEachPixel(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        body: (px: Float, py: Float, index: Int) -> Unit,
    ) {
        val minX = max(0, left.toInt())
        // The +1 keeps the last partially covered column when right truncates down; min clips to
        // the buffer so index never runs past pixels.
        val maxX = min(width - 1, right.toInt() + 1)
        val minY = max(0, top.toInt())
        val maxY = min(height - 1, bottom.toInt() + 1)
        var y = minY
        while (y <= maxY) {
            var x = minX
            while (x <= maxX) {
                // Sampling at pixel centers puts an edge lying on a whole coordinate exactly at
                // coverage 0.5.
                body(x + 0.5f, y + 0.5f, y * width + x)
                x++
            }
            y++
        }
    }

    /** Src-over alpha blend of [color], scaled by [coverage], onto the pixel at [index]. */
    private fun blend(index: Int, color: Int, coverage: Float) {
        val a = ((color ushr 24) and 0xFF) / 255f * coverage.coerceIn(0f, 1f)
        if (a <= 0f) return
        val dst = pixels[index]
        val dstA = ((dst ushr 24) and 0xFF) / 255f
        val outA = a + dstA * (1f - a)
        // Unreachable while a is positive, since outA is at least a; it keeps the division in
        // blendChannel from ever seeing zero.
        if (outA <= 0f) {
            pixels[index] = 0
            return
        }
        // Rounding to nearest: outA 0.5 stores alpha 128, not 127.
        var out = ((outA * 255f + 0.5f).toInt() shl 24)
        out = out or (blendChannel(color, dst, a, dstA, outA, 16) shl 16)
        out = out or (blendChannel(color, dst, a, dstA, outA, 8) shl 8)
        out = out or blendChannel(color, dst, a, dstA, outA, 0)
        pixels[index] = out
    }

    private fun blendChannel(
        color: Int,
        dst: Int,
        a: Float,
        dstA: Float,
        outA: Float,
        shift: Int,
    ): Int {
        val s = ((color ushr shift) and 0xFF) / 255f
        val d = ((dst ushr shift) and 0xFF) / 255f
        // Colors are straight (not premultiplied), so the weighted sum is divided by outA to undo
        // the alpha weighting.
        val value = (s * a + d * dstA * (1f - a)) / outA
        return (value.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
    }

    private companion object {
        /**
         * Signed distance from ([px], [py]) to the boundary of a round rect
         * centered at ([cx], [cy]) with half-extents ([halfW], [halfH]) and
         * corner [radius]. Negative inside, positive outside.
         */
        fun roundRectDistance(
            px: Float,
            py: Float,
            cx: Float,
            cy: Float,
            halfW: Float,
            halfH: Float,
            radius: Float,
        ): Float {
            val qx = abs(px - cx) - (halfW - radius)
            val qy = abs(py - cy) - (halfH - radius)
            val outside = sqrt(max(qx, 0f) * max(qx, 0f) + max(qy, 0f) * max(qy, 0f))
            // The inside term is the negative distance to the nearest straight edge; outside, only
            // the corner-rounded excess counts, and subtracting radius restores the true outline.
            return outside + min(max(qx, qy), 0f) - radius
        }

        /** Geometric coverage in `[0, 1]` from a signed distance `distance` (negative = inside). */
        fun coverageOf(distance: Float): Float = (0.5f - distance).coerceIn(0f, 1f)

        /** Per-channel linear mix of two ARGB colors, alpha included, [t] in `[0, 1]`. */
        fun mix(from: Int, to: Int, t: Float): Int {
            var out = mixChannel(from, to, t, 24) shl 24
            out = out or (mixChannel(from, to, t, 16) shl 16)
            out = out or (mixChannel(from, to, t, 8) shl 8)
            out = out or mixChannel(from, to, t, 0)
            return out
        }

        /** Whether ([px], [py]) lies inside the triangle ([ax], [ay]) - ([bx], [by]) - ([cx], [cy]). */
        fun pointInTriangle(
            px: Float,
            py: Float,
            ax: Float,
            ay: Float,
            bx: Float,
            by: Float,
            cx: Float,
            cy: Float,
        ): Boolean {
            fun edge(x0: Float, y0: Float, x1: Float, y1: Float): Float =
                (px - x0) * (y1 - y0) - (py - y0) * (x1 - x0)
            val e0 = edge(ax, ay, bx, by)
            val e1 = edge(bx, by, cx, cy)
            val e2 = edge(cx, cy, ax, ay)
            // Accepting either all-nonnegative or all-nonpositive edges makes the test independent
            // of vertex winding; points on an edge count as inside.
            return (e0 >= 0f && e1 >= 0f && e2 >= 0f) || (e0 <= 0f && e1 <= 0f && e2 <= 0f)
        }

        private fun mixChannel(from: Int, to: Int, t: Float, shift: Int): Int {
            val a = (from ushr shift) and 0xFF
            val b = (to ushr shift) and 0xFF
            // Channels are truncated, not rounded, so mix at t = 1 still yields exactly the end
            // color but midpoints lean toward the lower value.
            return (a + (b - a) * t).toInt().coerceIn(0, 255)
        }
    }
}
