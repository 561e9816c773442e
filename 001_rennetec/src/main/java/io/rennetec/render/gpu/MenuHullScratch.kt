/*
 * Holds per-triangle and per-vertex scratch arrays sized once at construction, plus pixel and
 * depth buffers that are reused across frames. ensureBuffer must run before each raster pass,
 * since it sets the size and clears colors to 0 and depth to 1e10f.
 */
package io.rennetec.render.gpu

/** Reusable scratch for hull raster. */
 class MenuHullScratch(triCount: Int) {
    val order = IntArray(triCount)
    val sx = FloatArray(triCount * 3)
    val sy = FloatArray(triCount * 3)
    val nx = FloatArray(triCount * 3)
    val ny = FloatArray(triCount * 3)
    val nz = FloatArray(triCount * 3)
    val vx = FloatArray(triCount * 3)
    val vy = FloatArray(triCount * 3)
    val vz = FloatArray(triCount * 3)
    val z = FloatArray(triCount * 3)
    var bufW = 0
    var bufH = 0
    var pixels = IntArray(0)
    var zbuf = FloatArray(0)

    fun ensureBuffer(width: Int, height: Int) {
        val n = width * height
        // Buffers only grow, never shrink: a 100x50 call after 200x100 keeps the larger arrays and
        // clears only their first 5000 entries.
        if (pixels.size < n) {
            pixels = IntArray(n)
            zbuf = FloatArray(n)
        }
        bufW = width
        bufH = height
        pixels.fill(0, 0, n)
        zbuf.fill(1e10f, 0, n)
    }
}
