package io.rennetec.render.gpu

/**
 * Input snapshot for the menu boat preview.
 */
data class MenuPreviewInput(
    val animate: Boolean = true,
    val dragging: Boolean = false,
    val dragYaw: Float = 0f,
)
