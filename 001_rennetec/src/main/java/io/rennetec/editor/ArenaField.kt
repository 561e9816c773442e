/*
 * Immutable record pairing an ArenaFieldId with a label and two Float values.
 */
package io.rennetec.editor

internal data class ArenaField(
    val id: ArenaFieldId,
    val label: String,
    val value: Float,
    val step: Float,
)
