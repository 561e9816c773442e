package io.rennetec.render

/**
 * Point in a local x/z plane, with no vertical axis.
 */
private data class LocalPoint(
    val x: Float,
    val z: Float,
)
