/*
 * Callback that receives one blast part with its position, per-axis scale, spin and opacity.
 */
package io.rennetec.render.gpu

fun interface BlastSink {
    fun part(
        part: BlastPart,
        x: Float,
        y: Float,
        z: Float,
        scaleX: Float,
        scaleY: Float,
        scaleZ: Float,
        spin: Float,
        opacity: Float,
    )
}
