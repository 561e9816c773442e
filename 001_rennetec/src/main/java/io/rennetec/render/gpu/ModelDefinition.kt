/*
 * Names a model by id and lists the parts that compose it.
 */
package io.rennetec.render.gpu

data class ModelDefinition(
    val id: String,
    val parts: List<ModelPart>,
)
