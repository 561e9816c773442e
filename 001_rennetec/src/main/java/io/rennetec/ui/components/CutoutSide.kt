package io.rennetec.ui.components

/**
 * Distinguishes a cutout on the left side from one on the right.
 */
enum class CutoutSide {
    Left,
    Right
}
