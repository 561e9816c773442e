/*
 * Places one mesh by id under a local transform, with an optional material slot.
 */
package io.rennetec.render.gpu

data class ModelPart(
    val meshId: String,
    val localTransform: Transform3D = Transform3D(),
    val materialSlot: String? = null,
)
