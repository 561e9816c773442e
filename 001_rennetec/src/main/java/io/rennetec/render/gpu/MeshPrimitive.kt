/*
 * Describes a run of indexCount indices starting at firstIndex, tagged by material.
 */
package io.rennetec.render.gpu

data class MeshPrimitive(
    val firstIndex: Int,
    val indexCount: Int,
    val materialId: String,
)
