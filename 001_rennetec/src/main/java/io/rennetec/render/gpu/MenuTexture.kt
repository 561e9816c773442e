package io.rennetec.render.gpu

/** ARGB texel block. */
 class MenuTexture(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
