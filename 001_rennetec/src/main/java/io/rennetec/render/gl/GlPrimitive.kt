package io.rennetec.render.gl

/** A drawable index range with its material id. */
internal class GlPrimitive(
    val firstIndex: Int,
    val indexCount: Int,
    val materialId: String,
)
