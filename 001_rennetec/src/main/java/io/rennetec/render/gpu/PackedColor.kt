/*
 * Wraps one ARGB integer and exposes each 8-bit channel as a float from 0 to 1.
 */
package io.rennetec.render.gpu

data class PackedColor(val argb: Int) {
    /**
     * ushr shifts in zeros, so an alpha byte of 0x80 reads as 128/255, about 0.502.
     */
    val alpha get() = (argb ushr 24 and 0xff) / 255f
    val red get() = (argb ushr 16 and 0xff) / 255f
    val green get() = (argb ushr 8 and 0xff) / 255f
    val blue get() = (argb and 0xff) / 255f

    companion object {
        val White = PackedColor(0xffffffff.toInt())
        val Black = PackedColor(0xff000000.toInt())
    }
}
