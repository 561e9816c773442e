/*
 * Holds a render target's width and height as a plain value pair.
 */
package io.rennetec.render

data class RenderSize(
    val width: Int,
    val height: Int,
)
